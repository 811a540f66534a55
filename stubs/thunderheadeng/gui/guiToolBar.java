// Small replacement of the vendor class thunderheadeng.gui.guiToolBar, written from its callers.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JToolBar;

/** Tool bar that stays in place (not floatable). */
public class guiToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;

    public guiToolBar() {
        super();
        setFloatable(false);
        setRollover(true);
    }

    /** Adds an empty space of the given size in pixels. */
    public void addSpace(int size) {
        add(Box.createRigidArea(getOrientation() == HORIZONTAL ? new Dimension(size, 0) : new Dimension(0, size)));
    }
}
