/*
 * Tests a JDBC driver that reads CREATE TABLE statements from files and exposes them as empty
 * tables through DriverManager. writeFiles builds a folder that mixes valid, broken, unmatched,
 * nested and table-less files. The tests then check URL acceptance, scanning under the
 * scanSubfolders, defaultSchema and wildcard properties, column metadata, empty query results and
 * property defaults.
 */
package com.renritor.jdbc.files.ddl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class DdlJdbcDriverTest {
    @TempDir
    Path folder;

    @BeforeEach
    void writeFiles() throws Exception {
        // The expected results list only two tables from shop.sql, so neither the ENGINE suffix
        // nor the INSERT line adds a table.
        Files.writeString(folder.resolve("shop.sql"), "CREATE TABLE customers (id INT, name VARCHAR(100));\n"
            + "CREATE TABLE sales.orders (id BIGINT, total DECIMAL(10,2)) ENGINE=InnoDB;\nINSERT INTO customers VALUES (1, 'x');");
        Files.createDirectory(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub/stock.ddl"), "CREATE TABLE items (sku VARCHAR(20));");
        // The broken syntax should give exactly one connection warning naming this file.
        Files.writeString(folder.resolve("broken.sql"), "CREATE TABLE oops (id INT,, name;");
        Files.writeString(folder.resolve("notes.txt"), "CREATE TABLE notes (id INT);");
        // A comment-only file must produce neither a table nor a warning, as the single-warning
        // check below requires.
        Files.writeString(folder.resolve("empty.sql"), "-- none");
    }

    Connection connect(Path path, String... properties) throws SQLException {
        Properties info = new Properties();
        // Arguments are read as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            info.setProperty(properties[i], properties[i + 1]);
        }
        return DriverManager.getConnection(DdlJdbcDriver.DRIVER_PREFIX + path, info);
    }

    static String tables(Connection connection) throws SQLException {
        Set<String> tables = new TreeSet<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[]{"BASE TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
            }
        }
        // Schema-qualified names go into a TreeSet for a stable order, and INFORMATION_SCHEMA
        // tables are removed so that only tables from the files are compared.
        tables.removeIf(name -> name.startsWith("INFORMATION_SCHEMA."));
        return tables.toString();
    }

    @Test
    void connectsOnlyToItsUrls() throws SQLException {
        try (Connection connection = connect(folder)) {
            // Under JDBC rules a driver returns null for a URL it does not accept; this URL lacks
            // the driver's prefix.
            assertNull(DriverManager.getDriver(connection.getMetaData().getURL()).connect("jdbc:h2:mem:", new Properties()));
        }
    }

    @Test
    void scansTopFolderAndWarnsOfBrokenFile() throws SQLException {
        try (Connection connection = connect(folder)) {
            // By default only the top folder is scanned and notes.txt is skipped; the unqualified
            // customers table lands in PUBLIC, and names come back upper-cased.
            assertEquals("[PUBLIC.CUSTOMERS, SALES.ORDERS]", tables(connection));
            assertTrue(connection.getWarnings().getMessage().contains("broken.sql"));
            assertNull(connection.getWarnings().getNextWarning());
        }
    }

    @Test
    void scanFollowsProperties() throws SQLException {
        try (Connection connection = connect(folder, "scanSubfolders", "true", "defaultSchema", "dbo")) {
            // defaultSchema applies only to unqualified tables, so ORDERS keeps SALES;
            // scanSubfolders adds ITEMS from sub/stock.ddl.
            assertEquals("[DBO.CUSTOMERS, DBO.ITEMS, SALES.ORDERS]", tables(connection));
        }
        // Only stock.ddl matches **.ddl, so broken.sql is never parsed and no warning is raised.
        try (Connection connection = connect(folder, "scanSubfolders", "true", "wildcard", "**.ddl")) {
            assertEquals("[PUBLIC.ITEMS]", tables(connection));
            assertNull(connection.getWarnings());
        }
        // A path naming a single file is read even though its .txt extension does not match the
        // default wildcard.
        try (Connection connection = connect(folder.resolve("notes.txt"))) {
            assertEquals("[PUBLIC.NOTES]", tables(connection));
        }
    }

    @Test
    void showsMetadataWithDeclaredTypes() throws SQLException {
        try (Connection connection = connect(folder)) {
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals(DdlJdbcDriver.DRIVER_PREFIX + folder, metaData.getURL());
            assertEquals("DBeaver DDL JDBC Driver 1.0 DBeaver DDL File JDBC",
                metaData.getDriverName() + " " + metaData.getDriverVersion() + " " + metaData.getDatabaseProductName());
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = metaData.getColumns(null, "SALES", "ORDERS", "%")) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS"));
                }
            }
            // BIGINT reports size 64 with 0 digits, while DECIMAL(10,2) reports size 10 and 2
            // digits.
            assertEquals("[ID BIGINT64,0, TOTAL DECIMAL10,2]", columns.toString());
        }
    }

    @Test
    void selectReturnsNoRows() throws SQLException {
        try (Connection connection = connect(folder);
             ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM customers")) {
            assertEquals(2, rs.getMetaData().getColumnCount());
            // Tables carry columns but no rows; the INSERT in shop.sql loads nothing.
            assertFalse(rs.next());
        }
    }

    @Test
    void listsPropertiesWithDefaults() throws SQLException {
        Map<String, String> properties = new TreeMap<>();
        for (DriverPropertyInfo info : new DdlJdbcDriver().getPropertyInfo(DdlJdbcDriver.DRIVER_PREFIX, new Properties())) {
            properties.put(info.name, info.value);
        }
        // The TreeMap sorts the property names, so the expected string does not depend on the
        // driver's order.
        assertEquals("{defaultSchema=PUBLIC, scanSubfolders=false, wildcard=**.{sql,ddl}}", properties.toString());
    }
}
