/*
 * A table name with its structure, as read from a DDL file.
 */
package com.renritor.jdbc.files.database;

public record FFTableDefinition<T, TP extends FFTableProperties>(String tableName, FFTableStructure<T, TP> tableStructure) {
}
