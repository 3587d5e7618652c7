package org.jkiss.dbeaver.runtime;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for DBeaver's workbench: its platform UI copies text to the system clipboard through SWT.
 */
public final class DBWorkbench {
    private static final DBWorkbench PLATFORM_UI = new DBWorkbench();

    public static DBWorkbench getPlatformUI() {
        return PLATFORM_UI;
    }

    public void copyTextToClipboard(String text, boolean htmlFormat) {
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        Transfer transfer = htmlFormat ? HTMLTransfer.getInstance() : TextTransfer.getInstance();
        clipboard.setContents(new Object[]{text}, new Transfer[]{transfer});
        clipboard.dispose();
    }
}
