// Small replacement of the vendor class thunderheadeng.gui.value.IValEditor, written from its callers.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;

/** Edits one value of type T; listeners hear of every change of the value. */
public interface IValEditor<T> {
    Class<T> getType();

    T getValue();

    void setValue(T value);

    JComponent getComponent();

    /** Puts the editor's parts into the given layout. */
    void add(GridBagHelper gb);

    /** By default the listener hears the "value" property changes of the editor's component. */
    default void addValueListener(PropertyChangeListener listener) {
        getComponent().addPropertyChangeListener("value", listener);
    }

    default void removeValueListener(PropertyChangeListener listener) {
        getComponent().removePropertyChangeListener("value", listener);
    }

    default PropertyChangeListener[] getValueListeners() {
        return getComponent().getPropertyChangeListeners("value");
    }
}
