/*
 * A table's schema, its column names mapped to type text, and its properties.
 */
package com.renritor.jdbc.files.database;

import java.util.Map;

public record FFTableStructure<T, TP extends FFTableProperties>(FFSchemaName schemaName, Map<String, String> columnTypes, TP properties) {
}
