/*
 * For each table, the schema and the table are created from its structure, then each reader row is
 * inserted through one prepared statement. A failure is wrapped in an SQLException naming the
 * table and its file.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.FFTableReader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The tables of one connection.
 */
public record FFDatabase(List<? extends FFTable<?, ?>> tables) {

    // creates each table and fills it with the rows of its reader; returns the errors of those that failed
    public List<Exception> load(Connection connection) {
        List<Exception> errors = new ArrayList<>();
        for (FFTable<?, ?> table : tables) {
            try {
                load(connection, table);
            } catch (SQLException | IOException e) {
                errors.add(new SQLException("Cannot load table " + table.name() + " of " + table.source().file() + ": " + e.getMessage(), e));
            }
        }
        return errors;
    }

    private static <T, TP extends FFTableProperties> void load(Connection connection, FFTable<T, TP> table) throws SQLException, IOException {
        // The first get may read the file, so its IOException becomes a load error for this table
        // only.
        FFTableStructure<T, TP> structure = table.structure().get();
        String name = structure.schemaName().name() + "." + table.name();
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + structure.schemaName().name());
            // Names and types go in unquoted, e.g. schema PUBLIC, table t and columns {id=INT,
            // name=VARCHAR(10)} give CREATE TABLE PUBLIC.t (id INT, name VARCHAR(10)).
            statement.execute("CREATE TABLE " + name + structure.columnTypes().entrySet().stream()
                    .map(column -> column.getKey() + " " + column.getValue())
                    .collect(Collectors.joining(", ", " (", ")")));
        }
        // One placeholder per column, e.g. three columns give ?, ?, ?; each row must list its
        // values in column order.
        String parameters = String.join(", ", Collections.nCopies(structure.columnTypes().size(), "?"));
        try (FFTableReader<T> reader = table.readerFactory().createReader(table);
             PreparedStatement insert = connection.prepareStatement("INSERT INTO " + name + " VALUES (" + parameters + ")")) {
            // A failure here leaves the table created and holding the rows inserted before it.
            for (T[] row = reader.readRow(); row != null; row = reader.readRow()) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
    }
}
