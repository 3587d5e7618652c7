package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.api.FFDataSource;

import java.nio.file.Path;
import java.util.List;

/**
 * @param additionalFiles files read together with the table's main file
 */
public record FFTableSource(FFDataSource<?> dataSource, List<Path> additionalFiles, Path file) {
}
