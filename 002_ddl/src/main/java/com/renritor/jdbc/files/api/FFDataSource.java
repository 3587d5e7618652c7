package com.renritor.jdbc.files.api;

import java.nio.file.Path;

/**
 * @param path the folder or file named by the connection URL
 */
public record FFDataSource<P extends FFProperties>(Path path, P properties) {
}
