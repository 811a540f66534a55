// Small replacement of the vendor class thunderheadeng.gui.WaitCursorMgr, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor over one window while work goes on; calls nest, and the cursor is
 * restored when the last one ends. Blocking also swallows mouse clicks on the window.
 */
public class WaitCursorMgr {

    private static final MouseAdapter SWALLOW = new MouseAdapter() { };

    private final Component d_comp;
    private int d_count = 0;
    private boolean d_blocking = false;

    public WaitCursorMgr(Component comp) {
        d_comp = comp;
    }

    /** Shows the wait cursor; with block, mouse input to the window is swallowed meanwhile. */
    public synchronized void beginWaitCursor(boolean block) {
        if (d_count++ == 0)
            run(() -> show(true, block));
    }

    public void beginWaitCursor() {
        beginWaitCursor(false);
    }

    public synchronized void endWaitCursor() {
        if (d_count == 0)
            return;
        if (--d_count == 0)
            run(() -> show(false, false));
    }

    private static void run(Runnable r) {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    private void show(boolean wait, boolean block) {
        Component glass = null;
        JRootPane root = d_comp instanceof RootPaneContainer ? ((RootPaneContainer) d_comp).getRootPane()
                : SwingUtilities.getRootPane(d_comp);
        if (root != null)
            glass = root.getGlassPane();
        Cursor cursor = wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null;
        if (glass != null) {
            glass.setCursor(cursor);
            if (wait && block && !d_blocking) {
                glass.addMouseListener(SWALLOW);
                d_blocking = true;
            } else if (!wait && d_blocking) {
                glass.removeMouseListener(SWALLOW);
                d_blocking = false;
            }
            glass.setVisible(wait);
        } else if (d_comp instanceof JComponent || d_comp != null) {
            d_comp.setCursor(cursor);
        }
    }
}
