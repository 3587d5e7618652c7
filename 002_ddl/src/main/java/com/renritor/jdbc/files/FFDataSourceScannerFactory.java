package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface FFDataSourceScannerFactory<T, TP extends FFTableProperties, P extends FFProperties> {
    /**
     * @param connectionClosedFuture completed when the connection of the data source is closed
     */
    FFDataSourceScanner<T, TP, P> createScanner(FFDataSource<P> dataSource, CompletableFuture<Void> connectionClosedFuture);
}
