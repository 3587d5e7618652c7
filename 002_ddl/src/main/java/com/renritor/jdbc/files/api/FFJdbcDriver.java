/*
 * Subclasses supply the URL prefix, the versions and the factories for properties, scanners and
 * metadata. connect parses the properties, scans the data source, builds a database from the
 * tables found and loads it into a new H2 connection. Errors returned by the scan and the load
 * become the connection's warnings.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFResult;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * A JDBC driver for the tables found in the files under the path that follows its URL prefix.
 * Each connection loads them into a private in-memory H2 database, dropped when the connection is closed.
 */
public abstract class FFJdbcDriver<T, TP extends FFTableProperties, P extends FFProperties> implements Driver {
    /**
     * Everything after it is the data source path, e.g. with prefix jdbc:ff: the URL jdbc:ff:/data
     * gives /data.
     */
    private final String prefix;
    private final int majorVersion;
    private final int minorVersion;

    protected FFJdbcDriver(String prefix, int majorVersion, int minorVersion) {
        this.prefix = prefix;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public abstract String getDriverIdentifier();

    protected abstract FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database);

    public abstract FFDataSourceFormat getSupportedDataSourceFormat();

    public abstract FFFileScannerFactory<T, TP, P> getFileScannerFactory();

    public abstract FFDataSourceScannerFactory<T, TP, P> getDataSourceScannerFactory(P properties);

    public abstract FFPropertiesFactory<P> getPropertiesFactory();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null for another driver's URL is what the Driver contract asks, so
            // DriverManager can try the next driver.
            return null;
        }
        P properties = getPropertiesFactory().createProperties(info);
        FFDataSource<P> dataSource = new FFDataSource<>(Path.of(url.substring(prefix.length())), properties);
        // Made before the scanner so the scanner factory can receive it; FFConnection completes it
        // on close.
        CompletableFuture<Void> connectionClosedFuture = new CompletableFuture<>();
        FFResult<List<FFTable<T, TP>>, Exception> scanned = getDataSourceScannerFactory(properties)
                .createScanner(dataSource, connectionClosedFuture)
                .scan(dataSource);
        FFDatabase database = new FFDatabase(scanned.result());
        // Opened through H2's driver directly, not DriverManager, so no driver registration is
        // needed.
        Connection connection = new org.h2.Driver().connect("jdbc:h2:mem:", new Properties());
        // Scan errors come before load errors, which sets the order of the warnings.
        List<Exception> errors = new ArrayList<>(scanned.errors());
        errors.addAll(database.load(connection));
        // A new metadata object is made on each getMetaData call, carrying the URL as given,
        // prefix included.
        return new FFConnection(connection, errors, c -> createDatabaseMetaData(c, url, database), connectionClosedFuture);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Common properties come first, then the implementation's, each with its value from info
        // or its default, e.g. empty info gives scanSubfolders false and defaultSchema PUBLIC.
        P properties = getPropertiesFactory().createProperties(info);
        List<FFPropertyInfo<?>> all = new ArrayList<>(FFProperties.COMMON_PROPERTIES);
        all.addAll(properties.implementationProperties());
        return all.stream()
                .map(property -> new DriverPropertyInfo(property.name(), String.valueOf(properties.getProperty(property))))
                .toArray(DriverPropertyInfo[]::new);
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
