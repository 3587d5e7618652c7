/*
 * A schema name, put unquoted into the SQL that FFDatabase builds.
 */
package com.renritor.jdbc.files.database;

public record FFSchemaName(String name) {
}
