/*
 * main starts a DPI server process for each data-source argument and opens a session on those
 * before --idle. It then shows the view and runs the SWT event loop until the shell is disposed,
 * and closes the started controllers afterwards. open builds the view's site, page and part
 * reference as dynamic proxies and drives the view from the shell's events.
 */
package com.renritor.dpi.ui;

import com.renritor.dpi.DPIProcessController;
import com.renritor.dpi.server.DPIServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Stand-in for the Eclipse workbench that hosts {@link DPIProcessMonitorView}: a shell holding the view, whose page
 * tells the view's part listeners that it is hidden while the shell is minimized.
 * Arguments: NAME=DRIVER for each data source to start a DPI process for; those after --idle get no session.
 */
public final class DPIProcessMonitorApp {

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("DPI processes");
        shell.setSize(1000, 300);
        List<DPIProcessController> started = new ArrayList<>();
        boolean idle = false;
        // --idle holds for every later argument: x=d1 --idle y=d2 opens a session for x only.
        for (String arg : args) {
            if (arg.equals("--idle")) {
                idle = true;
                continue;
            }
            // The limit 2 keeps any further = in the driver part, e.g. a=b=c gives name a and
            // driver b=c.
            String[] nameAndDriver = arg.split("=", 2);
            DBPDataSourceContainer dataSource = new DBPDataSourceContainer(nameAndDriver[0], nameAndDriver[0], nameAndDriver[1]);
            DPIProcessController controller = DPIProcessController.start(dataSource, serverCommand());
            started.add(controller);
            if (!idle) {
                dataSource.connect(controller.openSession(), controller);
            }
        }
        open(shell);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        started.forEach(DPIProcessController::close);
        display.dispose();
        System.exit(0);
    }

    public static List<String> serverCommand() throws Exception {
        // Launches DPIServer with the running JVM's own java binary and, as class path, the jar or
        // folder DPIServer was loaded from.
        return List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            Path.of(DPIServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), DPIServer.class.getName());
    }

    public static DPIProcessMonitorView open(Shell shell) throws PartInitException {
        DPIProcessMonitorView view = new DPIProcessMonitorView();
        List<IPartListener2> listeners = new ArrayList<>();
        // Only getPart answers, with the view, so the listeners see this view as the hidden or
        // shown part.
        IWorkbenchPartReference reference = stub(IWorkbenchPartReference.class, (method, args) -> method.getName().equals("getPart") ? view : null);
        IWorkbenchPage page = stub(IWorkbenchPage.class, (method, args) -> switch (method.getName()) {
            case "addPartListener" -> listeners.add((IPartListener2) args[0]);
            case "removePartListener" -> listeners.remove(args[0]);
            default -> null;
        });
        view.init(stub(IViewSite.class, (method, args) -> switch (method.getName()) {
            case "getPage" -> page;
            case "getShell" -> shell;
            default -> null;
        }));
        // init comes first, as in the workbench lifecycle, so the view has its site when it builds
        // its controls.
        view.createPartControl(shell);
        // The listeners are copied before the loop, so one that removes itself from the page while
        // being called does not break the iteration.
        shell.addListener(SWT.Iconify, e -> List.copyOf(listeners).forEach(listener -> listener.partHidden(reference)));
        shell.addListener(SWT.Deiconify, e -> List.copyOf(listeners).forEach(listener -> listener.partVisible(reference)));
        shell.addListener(SWT.Dispose, e -> view.dispose());
        return view;
    }

    private static <T> T stub(Class<T> type, BiFunction<Method, Object[], Object> answers) {
        // Every interface method goes to answers; a null answer for a primitive return type, as
        // from hashCode or equals, makes the proxy throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answers.apply(method, args)));
    }
}
