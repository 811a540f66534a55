// Small replacement of the vendor class thunderheadeng.gui.Utils, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

/** Small Swing helpers. */
public final class Utils {

    private Utils() {
    }

    /** Keeps the toolbar's buttons from taking the keyboard focus when clicked. */
    public static void noToolBarFocus(JToolBar toolbar) {
        toolbar.setFocusable(false);
        for (Component c : toolbar.getComponents())
            c.setFocusable(false);
    }
}
