package com.renritor.jdbc.files.database;

import java.util.Map;

/**
 * @param columnTypes the declared type of each column, in column order
 */
public record FFTableStructure<T, TP extends FFTableProperties>(FFSchemaName schemaName, Map<String, String> columnTypes, TP properties) {
}
