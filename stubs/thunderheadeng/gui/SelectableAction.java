// Small replacement of the vendor class thunderheadeng.gui.SelectableAction, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;

/**
 * Action with a selected state (kept in {@link #SELECTED_KEY}, so toggle buttons and check box
 * menu items made from it follow it); it follows the items it listens to.
 */
public abstract class SelectableAction extends guiAction implements ItemListener {
    private static final long serialVersionUID = 1L;

    protected SelectableAction(String name, boolean selected) {
        this(name, selected, null);
    }

    protected SelectableAction(String name, boolean selected, Icon icon) {
        super(name, icon, null);
        putValue(SELECTED_KEY, selected);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        setSelected(e.getStateChange() == ItemEvent.SELECTED);
    }
}
