// Small replacement of the vendor class thunderheadeng.gui.guiRadioButton, written from its callers.
package thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JRadioButton;

/** Radio button with a modified flag set when the user clicks it. */
public class guiRadioButton extends JRadioButton implements Modifiable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiRadioButton() {
        this("", false);
    }

    public guiRadioButton(String text) {
        this(text, false);
    }

    public guiRadioButton(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> d_modified = true);
    }

    public guiRadioButton(Action action) {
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
