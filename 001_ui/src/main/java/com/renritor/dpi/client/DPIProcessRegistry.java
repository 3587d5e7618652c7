/*
 * Keeps one process controller per data source id in a shared instance, and the last status
 * snapshot of each controller. listSnapshots polls each registered controller that is alive and
 * returns one snapshot for each, keeping an older snapshot when a ping fails.
 */
package com.renritor.dpi.client;

import com.renritor.dpi.DPIProcessController;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The known DPI processes, by data source id.
 */
public final class DPIProcessRegistry {
    private static final DPIProcessRegistry INSTANCE = new DPIProcessRegistry();

    private final Map<String, DPIProcessController> controllers = new ConcurrentHashMap<>();
    /**
     * Keyed by controller rather than id, so a new controller registered under an id does not
     * inherit the snapshot of the one it replaced.
     */
    private final Map<DPIProcessController, DPIProcessSnapshot> snapshots = new ConcurrentHashMap<>();

    public static DPIProcessRegistry getInstance() {
        return INSTANCE;
    }

    public void register(DPIProcessController controller) {
        controllers.put(controller.getDataSource().getId(), controller);
    }

    public void unregister(DPIProcessController controller) {
        String id = controller.getDataSource().getId();
        // Removes only if the id still maps to this controller, so a newer controller under the
        // same id keeps its entry and its snapshot.
        if (controllers.remove(id, controller)) {
            snapshots.remove(controller);
        }
    }

    public DBPDataSourceContainer getDataSource(String datasourceId) {
        DPIProcessController controller = controllers.get(datasourceId);
        return controller == null ? null : controller.getDataSource();
    }

    public DPIProcessController getController(String datasourceId) {
        return controllers.get(datasourceId);
    }

    // pings each process and keeps its last answer; drops those that ended
    public List<DPIProcessSnapshot> listSnapshots() {
        List<DPIProcessSnapshot> result = new ArrayList<>();
        // The values of a ConcurrentHashMap may be iterated while entries are added or removed,
        // without ConcurrentModificationException.
        for (DPIProcessController controller : controllers.values()) {
            if (!controller.isAlive()) {
                controller.close();
                continue;
            }
            DBPDataSourceContainer ds = controller.getDataSource();
            DPIProcessSnapshot snapshot;
            try {
                snapshot = new DPIProcessSnapshot(ds.getId(), ds.getName(), ds.getDriverName(), controller.ping(),
                    System.currentTimeMillis(), controller.getLogFile());
            } catch (IOException e) {
                // With a previous snapshot, its answer and time are reported again; with none, the
                // answer is null and the time is Long.MAX_VALUE.
                snapshot = snapshots.getOrDefault(controller, new DPIProcessSnapshot(ds.getId(), ds.getName(), ds.getDriverName(), null,
                    Long.MAX_VALUE, controller.getLogFile()));
            }
            snapshots.put(controller, snapshot);
            result.add(snapshot);
        }
        return result;
    }
}
