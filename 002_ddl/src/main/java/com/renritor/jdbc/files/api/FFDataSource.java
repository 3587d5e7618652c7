/*
 * The path after a driver URL's prefix, with the connection's properties.
 */
package com.renritor.jdbc.files.api;

import java.nio.file.Path;

public record FFDataSource<P extends FFProperties>(Path path, P properties) {
}
