/*
 * Wraps the connection that holds the loaded tables. The errors it is given are exposed as a chain
 * of SQL warnings, metadata is built through a given factory, and closing completes the given
 * future.
 */
package com.renritor.jdbc.files.api;

import org.apache.commons.dbcp2.DelegatingConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public class FFConnection extends DelegatingConnection<Connection> {
    /**
     * Read once at construction, for FFDatabaseMetaData to delegate to.
     */
    final DatabaseMetaData delegateMetaData;
    private final Function<FFConnection, FFDatabaseMetaData> metaDataFactory;
    private final CompletableFuture<Void> connectionClosedFuture;
    private SQLWarning warnings;

    FFConnection(Connection connection, List<Exception> errors, Function<FFConnection, FFDatabaseMetaData> metaDataFactory,
                 CompletableFuture<Void> connectionClosedFuture) throws SQLException {
        super(connection);
        this.delegateMetaData = connection.getMetaData();
        this.metaDataFactory = metaDataFactory;
        this.connectionClosedFuture = connectionClosedFuture;
        // The first error heads the chain and setNextWarning appends each later one at its end;
        // with no errors, warnings stays null.
        for (Exception error : errors) {
            SQLWarning warning = new SQLWarning(error.getMessage(), error);
            if (warnings == null) {
                warnings = warning;
            } else {
                warnings.setNextWarning(warning);
            }
        }
    }

    @Override
    public DatabaseMetaData getMetaData() {
        return metaDataFactory.apply(this);
    }

    @Override
    public SQLWarning getWarnings() {
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
        super.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        super.close();
        // Completed only after the delegate closes without throwing; later calls leave an already
        // completed future unchanged.
        connectionClosedFuture.complete(null);
    }
}
