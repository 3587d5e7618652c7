/*
 * A property name, its value when unset and the parser for its text.
 */
package com.renritor.jdbc.files.api;

import java.util.function.Function;

public record FFPropertyInfo<T>(String name, T defaultValue, Function<String, T> parser) {
}
