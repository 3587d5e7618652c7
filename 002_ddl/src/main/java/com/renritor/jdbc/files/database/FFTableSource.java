/*
 * A table's data source, its main file and any extra files.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.api.FFDataSource;

import java.nio.file.Path;
import java.util.List;

public record FFTableSource(FFDataSource<?> dataSource, List<Path> additionalFiles, Path file) {
}
