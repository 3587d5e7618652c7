package org.jkiss.dbeaver.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for DBeaver's UI utilities.
 */
public final class UIUtils {
    public static void asyncExec(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
