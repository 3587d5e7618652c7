/*
 * Defines the JDBC driver for DDL files, which registers itself with DriverManager when the class
 * loads and supplies metadata, properties and scanners for its connections. Tables are found by
 * DdlDataSourceScanner, and every scanner shares the one external metadata reader held by the
 * driver instance. The per-file scanner factory is not offered.
 */
package com.renritor.jdbc.files.ddl;

import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings("unused")
public class DdlJdbcDriver extends FFJdbcDriver<String, FFTableProperties, DdlProperties> {
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:ddl:";
    public static final String DRIVER_NAME = "DBeaver DDL JDBC Driver";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    static {
        try {
            // Runs once when the class is loaded; a registration failure is rethrown unchecked, so
            // loading the class fails instead of leaving the driver unregistered.
            DriverManager.registerDriver(new DdlJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    /**
     * Each properties value is wrapped in a lambda that returns it unchanged; this single reader
     * is handed to every scanner the driver creates.
     */
    private final FFExternalMetadataReaderImpl<FFTableProperties> externalMetadataReader = new FFExternalMetadataReaderImpl<>(properties -> () -> properties);

    public DdlJdbcDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        return new DdlDatabaseMetaData(connection, url, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.CSV;
    }

    @Override
    public FFFileScannerFactory<String, FFTableProperties, DdlProperties> getFileScannerFactory() {
        // Table discovery goes through getDataSourceScannerFactory, so no per-file scanner factory
        // is supplied.
        throw new UnsupportedOperationException();
    }

    @Override
    public FFDataSourceScannerFactory<String, FFTableProperties, DdlProperties> getDataSourceScannerFactory(DdlProperties properties) {
        // The data source, closed future and properties are ignored; each call builds a new
        // scanner around the shared reader.
        return (dataSource, connectionClosedFuture) -> new DdlDataSourceScanner<>(externalMetadataReader);
    }

    @Override
    public FFPropertiesFactory<DdlProperties> getPropertiesFactory() {
        // A new factory is returned on each call, and both overloads pass the raw settings
        // straight into a DdlProperties.
        return new FFPropertiesFactory<>() {
            @Override
            public DdlProperties createProperties(Properties properties) {
                return new DdlProperties(properties);
            }

            @Override
            public DdlProperties createProperties(Map<String, String> properties) {
                return new DdlProperties(properties);
            }
        };
    }
}
