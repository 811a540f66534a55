// Small replacement of the vendor class thunderheadeng.gui.guiSeparator, written from its callers.
package thunderheadeng.gui;

import javax.swing.JSeparator;

/** Horizontal separator line. */
public class guiSeparator extends JSeparator {
    private static final long serialVersionUID = 1L;

    public guiSeparator() {
        super(HORIZONTAL);
    }
}
