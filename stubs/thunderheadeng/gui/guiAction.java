// Small replacement of the vendor class thunderheadeng.gui.guiAction, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import thunderheadeng.util.IPropertySet;

/** Action with a name, an optional icon, and what it does given as a listener (or by overriding). */
public class guiAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private final ActionListener d_listener;

    public guiAction(String name) {
        this(name, null, null);
    }

    public guiAction(String name, ActionListener listener) {
        this(name, null, listener);
    }

    public guiAction(String name, Icon icon, ActionListener listener) {
        super(name, icon);
        d_listener = listener;
    }

    /** Sets a property of the action (kept as an action value under the property's key). */
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        putValue(String.valueOf(prop.getKey()), value);
    }

    public String getName() {
        return (String) getValue(NAME);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (d_listener != null)
            d_listener.actionPerformed(e);
    }
}
