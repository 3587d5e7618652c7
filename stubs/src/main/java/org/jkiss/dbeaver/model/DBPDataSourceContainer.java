package org.jkiss.dbeaver.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBeaver's data source container: a data source of a driver, whose connection holds
 * resources (a session, the DPI process serving it) that disconnecting closes.
 */
public class DBPDataSourceContainer {
    private final String id;
    private final String name;
    private final String driverName;
    private final List<AutoCloseable> connection = new ArrayList<>();

    public DBPDataSourceContainer(String id, String name, String driverName) {
        this.id = id;
        this.name = name;
        this.driverName = driverName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDriverName() {
        return driverName;
    }

    public synchronized void connect(AutoCloseable... resources) {
        connection.addAll(List.of(resources));
    }

    public synchronized boolean isConnected() {
        return !connection.isEmpty();
    }

    public synchronized void disconnect() throws Exception {
        List<AutoCloseable> resources = List.copyOf(connection);
        connection.clear();
        for (AutoCloseable resource : resources) {
            resource.close();
        }
    }
}
