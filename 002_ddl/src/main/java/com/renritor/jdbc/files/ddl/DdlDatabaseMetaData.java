/*
 * Reports driver and product identity to JDBC metadata callers and leaves everything else to
 * FFDatabaseMetaData. Name and version numbers come from the DdlJdbcDriver constants, so they stay
 * in step with the driver.
 */
package com.renritor.jdbc.files.ddl;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.database.FFDatabase;

public class DdlDatabaseMetaData extends FFDatabaseMetaData {
    public DdlDatabaseMetaData(FFConnection connection, String url, FFDatabase database, FFPropertiesFactory<DdlProperties> propertiesFactory) {
        super(connection, url, database, propertiesFactory);
    }

    @Override
    public String getDriverName() {
        return DdlJdbcDriver.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() {
        // Joins the two constants with a dot, so major 1 and minor 0 give "1.0".
        return DdlJdbcDriver.DRIVER_VERSION_MAJOR + "." + DdlJdbcDriver.DRIVER_VERSION_MINOR;
    }

    @Override
    public int getDriverMajorVersion() {
        return DdlJdbcDriver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return DdlJdbcDriver.DRIVER_VERSION_MINOR;
    }

    @Override
    public String getDatabaseProductName() {
        return "DBeaver DDL File JDBC";
    }

    @Override
    public String getDatabaseProductVersion() {
        // Fixed text, independent of the driver version constants.
        return "1";
    }

}
