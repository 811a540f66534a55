// Small replacement of the vendor class thunderheadeng.gui.BooleanAction, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * On/off action: performing it from a toggle button or check box item takes that item's state,
 * from anything else (a plain button, a key) flips the state; then {@link #stateChanged()} runs.
 */
public abstract class BooleanAction extends SelectableAction {
    private static final long serialVersionUID = 1L;

    protected BooleanAction(String name, boolean selected) {
        super(name, selected);
    }

    protected BooleanAction(String name, boolean selected, Icon icon) {
        super(name, selected, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e == null ? null : e.getSource();
        if (src instanceof JToggleButton || src instanceof JCheckBoxMenuItem || src instanceof JRadioButtonMenuItem)
            setSelected(((AbstractButton) src).isSelected());
        else
            setSelected(!isSelected());
        stateChanged();
    }

    /** Called after the user changed the state. */
    protected void stateChanged() {
    }
}
