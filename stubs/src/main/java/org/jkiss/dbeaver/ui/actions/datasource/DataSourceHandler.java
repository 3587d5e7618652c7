package org.jkiss.dbeaver.ui.actions.datasource;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Stand-in for DBeaver's data source actions: disconnects at once, then runs onFinish.
 */
public final class DataSourceHandler {
    private static final Log log = Log.getLog(DataSourceHandler.class);

    /**
     * Unlike DBeaver, which schedules the disconnect as a background job.
     */
    public static void disconnectDataSource(DBPDataSourceContainer dataSourceContainer, Runnable onFinish) {
        try {
            dataSourceContainer.disconnect();
        } catch (Exception e) {
            log.warn("Error disconnecting " + dataSourceContainer.getName() + ": " + e);
        }
        if (onFinish != null) {
            onFinish.run();
        }
    }
}
