// Small replacement of the vendor class thunderheadeng.gui.guiCheckBox, written from its callers.
package thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JCheckBox;

/** Check box with a modified flag set when the user clicks it. */
public class guiCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiCheckBox() {
        this("", false);
    }

    public guiCheckBox(String text) {
        this(text, false);
    }

    public guiCheckBox(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> d_modified = true);
    }

    public guiCheckBox(Action action) {
        super(action);
        addActionListener(e -> d_modified = true);
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }
}
