package com.renritor.jdbc.files.ddl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DdlJdbcDriverTest {

    @TempDir
    Path folder;
    String url;

    @BeforeEach
    void writeFiles() throws Exception {
        Files.writeString(folder.resolve("shop.sql"), """
                CREATE TABLE customers (id INT, name VARCHAR(100));
                CREATE TABLE sales.orders (id BIGINT, total DECIMAL(10,2)) ENGINE=InnoDB;
                INSERT INTO customers VALUES (1, 'x');
                """);
        Files.createDirectory(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub/stock.ddl"), "CREATE TABLE items (sku VARCHAR(20));");
        Files.writeString(folder.resolve("broken.sql"), "CREATE TABLE oops (id INT,, name;");
        Files.writeString(folder.resolve("notes.txt"), "CREATE TABLE notes (id INT);");
        url = DdlJdbcDriver.DRIVER_PREFIX + folder;
    }

    private static TreeSet<String> tables(Connection connection) throws SQLException {
        TreeSet<String> tables = new TreeSet<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[]{"BASE TABLE"})) {
            while (rs.next()) {
                if (!rs.getString("TABLE_SCHEM").equals("INFORMATION_SCHEMA")) {
                    tables.add(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
                }
            }
        }
        return tables;
    }

    private Connection connect(String... properties) throws SQLException {
        Properties info = new Properties();
        for (int i = 0; i < properties.length; i += 2) {
            info.setProperty(properties[i], properties[i + 1]);
        }
        return DriverManager.getConnection(url, info);
    }

    @Test
    void connectsOnlyToItsUrls() throws SQLException {
        try (Connection connection = DriverManager.getConnection(url)) {
            assertFalse(connection.isClosed());
        }
        assertNull(DriverManager.getDriver(url).connect("jdbc:h2:mem:", new Properties()));
    }

    @Test
    void scansTopFolderAndReportsBrokenFile() throws SQLException {
        try (Connection connection = connect()) {
            assertEquals("[PUBLIC.CUSTOMERS, SALES.ORDERS]", tables(connection).toString());
            assertTrue(connection.getWarnings().getMessage().contains("broken.sql"), connection.getWarnings().getMessage());
            assertNull(connection.getWarnings().getNextWarning());
        }
    }

    @Test
    void scanRulesFollowProperties() throws SQLException {
        try (Connection connection = connect("scanSubfolders", "true", "defaultSchema", "dbo")) {
            assertEquals("[DBO.CUSTOMERS, DBO.ITEMS, SALES.ORDERS]", tables(connection).toString());
        }
        try (Connection connection = connect("scanSubfolders", "true", "wildcard", "**.ddl")) {
            assertEquals("[PUBLIC.ITEMS]", tables(connection).toString());
            assertNull(connection.getWarnings());
        }
        url = DdlJdbcDriver.DRIVER_PREFIX + folder.resolve("notes.txt");
        try (Connection connection = connect()) {
            assertEquals("[PUBLIC.NOTES]", tables(connection).toString());
        }
    }

    @Test
    void showsMetadata() throws SQLException {
        try (Connection connection = connect()) {
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals(url, metaData.getURL());
            assertEquals("DBeaver DDL JDBC Driver 1.0", metaData.getDriverName() + " " + metaData.getDriverVersion());
            assertEquals("DBeaver DDL File JDBC", metaData.getDatabaseProductName());
            Map<String, String> columns = new TreeMap<>();
            try (ResultSet rs = metaData.getColumns(null, "SALES", "ORDERS", "%")) {
                while (rs.next()) {
                    columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME") + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS"));
                }
            }
            assertEquals("{ID=BIGINT64,0, TOTAL=DECIMAL10,2}", columns.toString());
        }
    }

    @Test
    void selectReturnsNoRows() throws SQLException {
        try (Connection connection = connect();
             ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM customers")) {
            assertEquals(2, rs.getMetaData().getColumnCount());
            assertFalse(rs.next());
        }
    }

    @Test
    void listsPropertiesWithDefaults() throws SQLException {
        Map<String, String> properties = new TreeMap<>();
        for (DriverPropertyInfo info : DriverManager.getDriver(url).getPropertyInfo(url, new Properties())) {
            properties.put(info.name, info.value);
        }
        assertEquals("{defaultSchema=PUBLIC, scanSubfolders=false, wildcard=**.{sql,ddl}}", properties.toString());
    }
}
