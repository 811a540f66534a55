// Small replacement of the vendor class thunderheadeng.gui.guiLabel, written from its callers.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Plain label. */
public class guiLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiLabel() {
        super();
    }

    public guiLabel(String text) {
        super(text);
    }

    public guiLabel(Icon icon) {
        super(icon);
    }
}
