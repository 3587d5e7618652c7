/*
 * Makes a scanner for one connection's data source; FFJdbcDriver passes a future that FFConnection
 * completes when that connection closes.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface FFDataSourceScannerFactory<T, TP extends FFTableProperties, P extends FFProperties> {
    FFDataSourceScanner<T, TP, P> createScanner(FFDataSource<P> dataSource, CompletableFuture<Void> connectionClosedFuture);
}
