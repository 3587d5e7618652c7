/*
 * Shows one table row per datasource's server process and keeps the rows current by polling a
 * process registry every two seconds. A one-shot display timer re-arms itself on the UI thread,
 * and each tick starts a background system job that fetches snapshots and then hands them back to
 * the table asynchronously. A shared visibility flag, set by a workbench part listener, pauses
 * polling while the view is hidden and forces a fetch when it reappears. Header clicks install a
 * sort comparator, and a context menu rebuilt on each opening offers kill, open-log and copy
 * actions for the selected row.
 */
package com.renritor.dpi.ui;

import com.renritor.dpi.DPIProcessController;
import com.renritor.dpi.DPIProcessInfo;
import com.renritor.dpi.client.DPIProcessRegistry;
import com.renritor.dpi.client.DPIProcessSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.actions.datasource.DataSourceHandler;
import org.jkiss.dbeaver.utils.DurationFormat;
import org.jkiss.dbeaver.utils.DurationFormatter;
import org.jkiss.utils.ByteNumberFormat;

/**
 * View displaying state of all known DPI processes.
 */
public class DPIProcessMonitorView extends ViewPart {

    private static final Log log = Log.getLog(DPIProcessMonitorView.class);

    /**
     * Delay between timer ticks; a tick fetches data only while the view is visible, so hidden
     * views still wake every two seconds but do no registry work.
     */
    private static final int REFRESH_INTERVAL_MS = 2000;
    /**
     * Placeholder text for cells whose snapshot has no server info, for a negative heap-used
     * value, and for a ping time later than the local clock.
     */
    private static final String NO_DATA = "-"; //$NON-NLS-1$

    // Per-column initial widths (px). Sized for typical content; users can resize.
    private static final int COLUMN_DATASOURCE_WIDTH = 180;
    private static final int COLUMN_SOURCE_DRIVER_WIDTH = 130;
    private static final int COLUMN_PID_WIDTH = 80;
    private static final int COLUMN_PORT_WIDTH = 80;
    private static final int COLUMN_UPTIME_WIDTH = 100;
    private static final int COLUMN_SESSIONS_WIDTH = 80;
    private static final int COLUMN_HEAP_WIDTH = 130; // wide for "X / Y GB"
    private static final int COLUMN_THREADS_WIDTH = 80;
    private static final int COLUMN_LAST_PING_WIDTH = 100;

    /**
     * Treats two snapshots as the same element when their datasource ids match, so a freshly
     * fetched list maps onto existing rows even though every snapshot object is new; hashCode uses
     * the same id to stay consistent with equals.
     */
    private static final IElementComparer SNAPSHOT_BY_ID_COMPARER = new IElementComparer() {
        @Override
        public boolean equals(Object a, Object b) {
            if (a instanceof DPIProcessSnapshot sa && b instanceof DPIProcessSnapshot sb) {
                // Relies on the first snapshot's datasource id being non-null, since equals is
                // called on it directly.
                return sa.datasourceId().equals(sb.datasourceId());
            }
            return Objects.equals(a, b);
        }

        @Override
        public int hashCode(Object element) {
            if (element instanceof DPIProcessSnapshot s) {
                return s.datasourceId().hashCode();
            }
            return Objects.hashCode(element);
        }
    };

    // Formatter used for the heap column.
    private static final ByteNumberFormat BYTE_FORMAT = new ByteNumberFormat();

    private TableViewer viewer;
    private IPartListener2 partListener;
    /**
     * Starts true so the first timer tick refreshes before any part event arrives; both the
     * listener and the timer run on the UI thread.
     */
    private boolean visible = true;
    /**
     * Atomic because the background job clears it on a worker thread while the UI thread tests and
     * sets it.
     */
    private final AtomicBoolean refreshInProgress =
        new AtomicBoolean();
    /**
     * Sort state is null/NONE until the first header click; sortBy compares the clicked column
     * against this by identity.
     */
    private TableColumn sortColumn;
    private int sortDirection = SWT.NONE;
    /**
     * Both actions are created once and re-added to the menu each time it is rebuilt; they read
     * the selection when run, not when the menu was built.
     */
    private Action openLogAction;
    private Action killAction;

    /**
     * Order matters: the viewer must exist before columns are added, the content provider must be
     * set before any input arrives, and the first refresh runs before the timer chain starts.
     */
    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());
        createViewer(parent);
        createColumns();
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        refresh();
        scheduleRefresh();
        createContextMenu();
        installPartListener();
    }

    /**
     * Single selection means the first selected element is the only one, which the menu actions
     * rely on.
     */
    private void createViewer(Composite parent) {
        viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        // The comparer must be in place before the first setInput so row identity is by datasource
        // id from the start.
        viewer.setComparer(SNAPSHOT_BY_ID_COMPARER);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Each column pairs display text with its own comparator, so numeric columns sort by raw
     * value: PIDs 900 and 10000 sort 900 first, whereas text order would put "10000" first.
     */
    private void createColumns() {
        addColumn(DPIUIMessages.dpi_process_monitor_column_datasource, COLUMN_DATASOURCE_WIDTH, DPIProcessSnapshot::datasourceName,
            byString(DPIProcessSnapshot::datasourceName));
        addColumn(DPIUIMessages.dpi_process_monitor_column_source_driver, COLUMN_SOURCE_DRIVER_WIDTH, DPIProcessSnapshot::sourceDriverName,
            byString(DPIProcessSnapshot::sourceDriverName));
        addColumn(DPIUIMessages.dpi_process_monitor_column_pid, COLUMN_PID_WIDTH,
            s -> withInfo(s, i -> String.valueOf(i.pid())),
            byInfoLong(DPIProcessInfo::pid));
        addColumn(DPIUIMessages.dpi_process_monitor_column_port, COLUMN_PORT_WIDTH,
            s -> withInfo(s, i -> String.valueOf(i.port())),
            byInfoLong(DPIProcessInfo::port));
        addColumn(DPIUIMessages.dpi_process_monitor_column_uptime, COLUMN_UPTIME_WIDTH,
            s -> withInfo(s, i -> DurationFormatter.format(Duration.ofMillis(i.uptimeMillis()), DurationFormat.SHORT)),
            byInfoLong(DPIProcessInfo::uptimeMillis));
        addColumn(DPIUIMessages.dpi_process_monitor_column_sessions, COLUMN_SESSIONS_WIDTH,
            s -> withInfo(s, i -> String.valueOf(i.connections())),
            byInfoLong(DPIProcessInfo::connections));
        // Heap is sorted by used bytes only; the max shown after the slash plays no part in
        // ordering.
        addColumn(DPIUIMessages.dpi_process_monitor_column_heap, COLUMN_HEAP_WIDTH,
            s -> withInfo(s, i -> formatHeap(i.heapUsedBytes(), i.heapMaxBytes())),
            byInfoLong(DPIProcessInfo::heapUsedBytes));
        addColumn(DPIUIMessages.dpi_process_monitor_column_threads, COLUMN_THREADS_WIDTH,
            s -> withInfo(s, i -> String.valueOf(i.threadsTotal())),
            byInfoLong(DPIProcessInfo::threadsTotal));
        // The comparator is reversed on the ping timestamp so that ascending order follows the
        // displayed age: pings at 5000 and 1000 put 5000 first, which shows the smaller "ago".
        addColumn(DPIUIMessages.dpi_process_monitor_column_last_ping, COLUMN_LAST_PING_WIDTH,
            s -> formatAgo(System.currentTimeMillis() - s.lastPingMillis()),
            Comparator.comparingLong(DPIProcessSnapshot::lastPingMillis).reversed());
    }

    /**
     * Actions look up the selection when they run, so they act on whatever row is selected at
     * click time.
     */
    private void createContextMenu() {
        openLogAction = new Action(DPIUIMessages.dpi_process_monitor_action_open_log) {
            @Override
            public void run() {
                DPIProcessSnapshot selected = getSelectedSnapshot();
                if (selected != null) {
                    openLog(selected.logFile());
                }
            }
        };
        killAction = new Action(DPIUIMessages.dpi_process_monitor_action_kill) {
            @Override
            public void run() {
                DPIProcessSnapshot selected = getSelectedSnapshot();
                if (selected != null) {
                    killProcess(selected);
                }
            }
        };
        MenuManager menuMgr = new MenuManager();
        // Clearing the menu before every show lets fillContextMenu rebuild it from the current
        // selection; without this, items would pile up on each opening.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(this::fillContextMenu);
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
    }

    /**
     * The page reports events for all parts, so each callback checks the reference against this
     * view instance before touching the flag.
     */
    private void installPartListener() {
        partListener = new IPartListener2() {
            /**
             * Skip background refreshes whenever the view is hidden, refresh
             * immediately when it becomes visible again.
             */
            @Override
            public void partVisible(IWorkbenchPartReference ref) {
                // getPart(false) asks for the part without restoring it, and the identity check
                // ignores other views' events.
                if (ref.getPart(false) == DPIProcessMonitorView.this) {
                    visible = true;
                    if (!viewer.getControl().isDisposed()) {
                        refresh();
                    }
                }
            }

            @Override
            public void partHidden(IWorkbenchPartReference ref) {
                if (ref.getPart(false) == DPIProcessMonitorView.this) {
                    visible = false;
                }
            }
        };
        getSite().getPage().addPartListener(partListener);
    }

    /**
     * Removes the page listener; the timer chain needs no cleanup because each tick stops once the
     * control is disposed.
     */
    @Override
    public void dispose() {
        if (partListener != null) {
            getSite().getPage().removePartListener(partListener);
            partListener = null;
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        if (viewer != null) {
            viewer.getControl().setFocus();
        }
    }

    /**
     * timerExec fires once, so each tick schedules the next; the chain ends only when a tick finds
     * the table control disposed.
     */
    private void scheduleRefresh() {
        Display display = viewer.getControl().getDisplay();
        display.timerExec(REFRESH_INTERVAL_MS, () -> {
            if (viewer.getControl().isDisposed()) {
                return;
            }
            if (visible) {
                refresh();
            }
            // Reschedule (on UI thread); refresh is skipped while the view is hidden.
            scheduleRefresh();
        });
    }

    /**
     * Refresh UI from registry. Runs in a background job to avoid blocking UI thread.
     */
    private void refresh() {
        // Skip if previous refresh still running
        if (!refreshInProgress.compareAndSet(false, true)) {
            return;
        }
        // The registry is read on a worker thread; the flag is cleared in finally so a throwing
        // listSnapshots cannot stop all later refreshes. It clears once the list is fetched,
        // possibly before the UI update runs.
        Job.createSystem("Refresh DPI processes", monitor -> {
            try {
                List<DPIProcessSnapshot> snapshots = DPIProcessRegistry.getInstance().listSnapshots();
                // Viewer updates must run on the UI thread, and the disposed check covers the view
                // closing while the job was running.
                UIUtils.asyncExec(() -> {
                    if (!viewer.getControl().isDisposed()) {
                        viewer.setInput(snapshots);
                    }
                });
            } finally {
                refreshInProgress.set(false);
            }
        }).schedule();
    }

    /**
     * The label provider casts each element to a snapshot, so the viewer input must hold only
     * snapshots; the header listener wires this column's comparator into sortBy.
     */
    private void addColumn(String title, int width,
                           Function<DPIProcessSnapshot, String> extractor,
                           Comparator<DPIProcessSnapshot> comparator) {
        TableViewerColumn vc = new TableViewerColumn(viewer, SWT.LEFT);
        TableColumn col = vc.getColumn();
        col.setText(title);
        col.setWidth(width);
        vc.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return extractor.apply((DPIProcessSnapshot) element);
            }
        });
        col.addListener(SWT.Selection, e -> sortBy(col, comparator));
    }

    /**
     * Example: clicking Heap sets UP with the base order, clicking it again sets DOWN with the
     * reversed order, and clicking Port then restarts at UP for that column.
     */
    private void sortBy(TableColumn column, Comparator<DPIProcessSnapshot> base) {
        // SWT.NONE -> SWT.UP -> SWT.DOWN -> SWT.UP -> ...
        if (sortColumn == column) {
            sortDirection = (sortDirection == SWT.UP) ? SWT.DOWN : SWT.UP;
        } else {
            sortColumn = column;
            sortDirection = SWT.UP;
        }
        Table table = viewer.getTable();
        table.setSortColumn(column);
        table.setSortDirection(sortDirection);
        // The chosen comparator is captured once per click; setting a new ViewerComparator makes
        // the viewer re-sort immediately and on every later setInput.
        Comparator<DPIProcessSnapshot> active = sortDirection == SWT.UP ? base : base.reversed();
        viewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer v, Object e1, Object e2) {
                return active.compare((DPIProcessSnapshot) e1, (DPIProcessSnapshot) e2);
            }
        });
    }

    /**
     * Case-insensitive string comparator.
     */
    private static Comparator<DPIProcessSnapshot> byString(Function<DPIProcessSnapshot, String> f) {
        return Comparator.comparing(f, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Numeric comparator extracting a long from the server ping response.
     * Snapshots without ping data sort to the bottom (treated as MAX_VALUE).
     */
    private static Comparator<DPIProcessSnapshot> byInfoLong(ToLongFunction<DPIProcessInfo> f) {
        // A snapshot without server info maps to Long.MAX_VALUE, so it sorts after a PID of 12345
        // in ascending order, but reversed() in descending order puts it first.
        return Comparator.comparingLong(s -> s.serverInfo() == null ? Long.MAX_VALUE : f.applyAsLong(s.serverInfo()));
    }

    /**
     * Returns null for an empty selection or a non-snapshot element, which every caller checks.
     */
    private DPIProcessSnapshot getSelectedSnapshot() {
        Object first = viewer.getStructuredSelection().getFirstElement();
        return first instanceof DPIProcessSnapshot s ? s : null;
    }

    /**
     * With no selection the menu, already cleared by remove-all-when-shown, stays empty.
     */
    private void fillContextMenu(IMenuManager manager) {
        DPIProcessSnapshot selected = getSelectedSnapshot();
        if (selected == null) {
            return;
        }
        manager.add(killAction);
        manager.add(new Separator());
        manager.add(openLogAction);
        manager.add(new Separator());
        // Standard "Copy" submenu
        MenuManager copyMenu = new MenuManager(WorkbenchMessages.Workbench_copy);
        copyMenu.add(makeCopyAction(
            DPIUIMessages.dpi_process_monitor_action_copy_datasource_id,
            selected.datasourceId()));
        // With no server info the PID is null, which yields a disabled copy item.
        copyMenu.add(makeCopyAction(
            DPIUIMessages.dpi_process_monitor_action_copy_pid,
            selected.serverInfo() == null ? null : String.valueOf(selected.serverInfo().pid())));
        copyMenu.add(makeCopyAction(
            DPIUIMessages.dpi_process_monitor_action_copy_log_file_path,
            selected.logFile().toString()));
        manager.add(copyMenu);
    }

    /**
     * Creates a copy-action that writes the given value to the system clipboard.
     * The action is disabled when value is null.
     */
    private Action makeCopyAction(String label, String value) {
        // The null guard in run mirrors the disabled state in case the action is run directly.
        Action action = new Action(label) {
            @Override
            public void run() {
                if (value == null) {
                    return;
                }
                DBWorkbench.getPlatformUI().copyTextToClipboard(value, false);
            }
        };
        action.setEnabled(value != null);
        return action;
    }

    /**
     * Failures are only logged as warnings; the user sees no dialog when the file is missing or no
     * handler launches.
     */
    private void openLog(Path logFile) {
        // Opens via the OS file association, i.e. the file is opened in the default text editor (not DBeaver)
        if (!Files.exists(logFile)) {
            log.warn("DPI server log file does not exist: " + logFile); //$NON-NLS-1$
            return;
        }
        if (!Program.launch(logFile.toAbsolutePath().toString())) {
            log.warn("Failed to launch external viewer for: " + logFile); //$NON-NLS-1$
        }
    }

    /**
     * After confirmation, the datasource and controller are looked up by id at click time; a
     * connected datasource is disconnected, otherwise the controller is closed, and if neither is
     * found nothing happens. The table reflects the result on a later refresh.
     */
    private void killProcess(DPIProcessSnapshot snapshot) {
        boolean confirmed = MessageDialog.openConfirm(
            viewer.getControl().getShell(),
            DPIUIMessages.dpi_process_monitor_kill_confirm_title,
            NLS.bind(DPIUIMessages.dpi_process_monitor_kill_confirm_message, snapshot.datasourceName()));
        if (!confirmed) {
            return;
        }
        DPIProcessRegistry reg = DPIProcessRegistry.getInstance();
        DBPDataSourceContainer ds = reg.getDataSource(snapshot.datasourceId());
        DPIProcessController controller = reg.getController(snapshot.datasourceId());
        if (ds != null && ds.isConnected()) {
            // This leads to dpi server process killing
            DataSourceHandler.disconnectDataSource(ds, null);
        } else if (controller != null) {
            // Process running but no active DBeaver session yet - close directly
            controller.close();
        }
    }

    /**
     * Routes every server-info column through one null check so rows without ping data show the
     * placeholder instead of failing.
     */
    private static String withInfo(DPIProcessSnapshot s, Function<DPIProcessInfo, String> extractor) {
        DPIProcessInfo info = s.serverInfo();
        return info == null ? NO_DATA : extractor.apply(info);
    }

    /**
     * Example: used and max both positive give "used / max"; a max of 0 or less shows used alone;
     * a negative used gives the placeholder.
     */
    private static String formatHeap(long used, long max) {
        if (used < 0) {
            return NO_DATA;
        }
        if (max <= 0) {
            // Server returned only "used" (no max). Degrade gracefully.
            return BYTE_FORMAT.format(used);
        }
        return BYTE_FORMAT.format(used) + " / " + BYTE_FORMAT.format(max); //$NON-NLS-1$
    }

    /**
     * A negative age arises when the ping timestamp is ahead of the local clock; it shows the
     * placeholder rather than a negative duration.
     */
    private static String formatAgo(long millisAgo) {
        if (millisAgo < 0) {
            return NO_DATA;
        }
        return DurationFormatter.format(Duration.ofMillis(millisAgo), DurationFormat.SHORT) + " ago"; //$NON-NLS-1$
    }
}
