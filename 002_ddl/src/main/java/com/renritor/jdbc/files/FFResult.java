/*
 * Holds a computed value along with the errors collected while computing it.
 */
package com.renritor.jdbc.files;

import java.util.List;

public record FFResult<R, E>(R result, List<E> errors) {
}
