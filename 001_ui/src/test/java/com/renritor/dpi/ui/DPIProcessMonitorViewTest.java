/*
 * UI tests of the DPI process monitor. Each test opens the monitor in a new shell and starts real
 * processes through DPIProcessController: either the DPI server command or a sleep, which never
 * answers pings. The tests drive the SWT table and its context menus by sending events directly.
 * waitFor keeps pumping the display event loop until the view's asynchronous refreshes show the
 * expected state. After each test the shell is disposed and then the controllers in the started
 * list are closed.
 */
package com.renritor.dpi.ui;

import com.renritor.dpi.DPIProcessController;
import com.renritor.dpi.client.DPIProcessRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.*;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.junit.jupiter.api.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.*;

import static org.eclipse.jface.dialogs.IDialogConstants.*;
import static org.junit.jupiter.api.Assertions.*;

class DPIProcessMonitorViewTest {
    final Display display = Display.getDefault();
    final Shell shell = new Shell(display);
    final List<DPIProcessController> started = new ArrayList<>();
    Table table;

    @BeforeEach
    void open() throws Exception {
        DPIProcessMonitorApp.open(shell);
        // The monitor table is expected to be the first child that DPIProcessMonitorApp.open puts
        // in the shell.
        table = (Table) shell.getChildren()[0];
    }

    @AfterEach
    void close() {
        shell.dispose();
        started.forEach(DPIProcessController::close);
    }

    /**
     * With server false the process never listens, so its pings fail and its row lacks server
     * info.
     */
    DPIProcessController start(String name, boolean server) throws Exception {
        DPIProcessController c = DPIProcessController.start(new DBPDataSourceContainer(name, name, "JDBC-" + name),
            server ? DPIProcessMonitorApp.serverCommand() : List.of("sleep", "60"));
        started.add(c);
        return c;
    }

    void waitFor(BooleanSupplier condition) {
        // Fails the test once 20 s pass without the condition becoming true.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                // The empty timer wakes display.sleep after 50 ms, so the condition is checked
                // again even when no events arrive.
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
    }

    TableItem row(String name) {
        return Arrays.stream(table.getItems()).filter(i -> i.getText().equals(name)).findFirst().orElseThrow();
    }

    String cell(String name, int column) {
        return row(name).getText(column);
    }

    static MenuItem item(Menu menu, String text) {
        // Show is sent first so that items a show listener builds are present; items are matched
        // by suffix, so "Kill" matches any item text ending in Kill.
        menu.notifyListeners(SWT.Show, new Event());
        return Arrays.stream(menu.getItems()).filter(i -> i.getText().endsWith(text)).findFirst().orElseThrow();
    }

    void choose(String name, String action) {
        table.setSelection(row(name));
        item(table.getMenu(), action).notifyListeners(SWT.Selection, new Event());
    }

    void kill(String name, int answer) {
        // The press is queued before the modal confirm dialog opens; the dialog's own event loop
        // then runs it against the first child shell.
        display.asyncExec(() -> press(shell.getShells()[0], answer));
        choose(name, "Kill");
    }

    /**
     * Searches nested composites for the control whose widget data equals the button id, which is
     * where JFace dialogs store it.
     */
    static void press(Composite parent, int buttonId) {
        for (Control control : parent.getChildren()) {
            if (control instanceof Composite composite) {
                press(composite, buttonId);
            } else if (Integer.valueOf(buttonId).equals(control.getData())) {
                control.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
    }

    @Test
    void listsProcessesAndSkipsRefreshWhileHidden() throws Exception {
        DPIProcessController sales = start("Sales", true);
        sales.getDataSource().connect(sales.openSession(), sales);
        start("Archive", true);
        // Column 5 counts sessions: Sales holds the one session opened above, Archive none.
        waitFor(() -> table.getItemCount() == 2 && cell("Sales", 5).equals("1") && cell("Archive", 5).equals("0"));
        assertEquals("JDBC-Sales", cell("Sales", 1));
        assertTrue(cell("Sales", 6).contains(" / ") && Integer.parseInt(cell("Sales", 3)) > 0);
        long pid = Long.parseLong(cell("Sales", 2));
        // The PID shown must belong to a direct child of this JVM, which ties the row to the
        // process this test started.
        assertEquals(ProcessHandle.current(), ProcessHandle.of(pid).orElseThrow().parent().orElseThrow());

        // While the shell is minimized, the Stock process must not appear within 3 s; after
        // restore it shows "-" as its PID because sleep never answers ping.
        shell.notifyListeners(SWT.Iconify, new Event());
        start("Stock", false);
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, table.getItemCount());
        shell.notifyListeners(SWT.Deiconify, new Event());
        waitFor(() -> table.getItemCount() == 3);
        assertEquals("-", cell("Stock", 2));
    }

    @Test
    void sortsByClickedColumnUpThenDown() throws Exception {
        start("B", false);
        start("a", false);
        // This process runs true, which exits at once; the wait expects the registry to drop it
        // and only the two live rows to remain.
        DPIProcessController.start(new DBPDataSourceContainer("Gone", "Gone", "x"), List.of("true"));
        waitFor(() -> table.getItemCount() == 2 && DPIProcessRegistry.getInstance().getController("Gone") == null);
        // Three clicks give ascending, descending, then ascending order; "a" sorting before "B"
        // shows the comparison ignores case, since plain string order would put "B" first.
        for (String first : List.of("a", "B", "a")) {
            table.getColumn(0).notifyListeners(SWT.Selection, new Event());
            assertEquals(first, table.getItem(0).getText());
        }
    }

    @Test
    void killsConnectedAndIdleProcessesAfterConfirm() throws Exception {
        DPIProcessController sales = start("Sales", true);
        DBPDataSourceContainer dataSource = sales.getDataSource();
        dataSource.connect(sales.openSession(), sales);
        DPIProcessController archive = start("Archive", false);
        waitFor(() -> table.getItemCount() == 2);
        // Cancel must leave both the connection and the process alone; OK then disconnects the
        // data source, whose resources are the session socket and the controller.
        kill("Sales", CANCEL_ID);
        assertTrue(dataSource.isConnected() && sales.isAlive());
        kill("Sales", OK_ID);
        kill("Archive", OK_ID);
        assertFalse(dataSource.isConnected());
        assertNull(DPIProcessRegistry.getInstance().getController("Sales"));
        waitFor(() -> !sales.isAlive() && !archive.isAlive() && table.getItemCount() == 0);
    }

    @Test
    void openLogOfMissingFileWarns() throws Exception {
        DPIProcessController archive = start("Archive", false);
        waitFor(() -> table.getItemCount() == 1);
        // With the log file deleted, "Open log" must log a warning through the logger named after
        // DPIProcessMonitorView.
        Files.delete(archive.getLogFile());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        Logger.getLogger(DPIProcessMonitorView.class.getName()).addHandler(handler);
        choose("Archive", "Open log");
        // StreamHandler buffers its output, so it is flushed before the captured text is read.
        handler.flush();
        assertTrue(out.toString().contains("does not exist: " + archive.getLogFile()));
    }

    @Test
    void copiesIdWhilePidWaitsForServerInfo() throws Exception {
        start("Archive", false);
        waitFor(() -> table.getItemCount() == 1);
        table.setSelection(0);
        Menu copy = item(table.getMenu(), "Copy").getMenu();
        // PID copy stays disabled because the sleep process has no server info, while copying the
        // id still works.
        assertFalse(item(copy, "PID").isEnabled());
        item(copy, "Data source ID").notifyListeners(SWT.Selection, new Event());
        assertEquals("Archive", new Clipboard(display).getContents(TextTransfer.getInstance()));
    }
}
