// Small replacement of the vendor class thunderheadeng.gui.value.AValEditor, written from its callers.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;

import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;

/**
 * Base of the value editors: a panel that loads a value into its parts ({@link #loadValue}) and
 * reads it back from them ({@link #saveValue}). Parts registered with {@link #registerEd} and calls
 * of {@link #updateValue()} keep the value current; listeners hear of each change.
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
    private static final long serialVersionUID = 1L;

    /** Name of the property of the change events. */
    public static final String VALUE = "value";

    private final Class<T> d_type;
    private final PropertyChangeSupport d_pcs = new PropertyChangeSupport(this);
    private T d_value;
    private boolean d_loading = false;

    /** @param type the class the editor reports for its values (a raw class stands for all its parameterizations) */
    @SuppressWarnings("unchecked")
    protected AValEditor(Class<?> type) {
        d_type = (Class<T>) type;
    }

    @Override
    public Class<T> getType() {
        return d_type;
    }

    @Override
    public T getValue() {
        return d_value;
    }

    @Override
    public void setValue(T value) {
        T old = d_value;
        d_value = value;
        if (!d_loading) {
            d_loading = true;
            try {
                loadValue(value);
            } finally {
                d_loading = false;
            }
        }
        if (!Objects.equals(old, value))
            d_pcs.firePropertyChange(VALUE, old, value);
    }

    /** Reads the value back from the editor's parts after the user changed them. */
    protected void updateValue() {
        if (d_loading)
            return;
        T old = d_value;
        d_value = saveValue();
        if (!Objects.equals(old, d_value)) {
            setModified(true);
            d_pcs.firePropertyChange(VALUE, old, d_value);
        }
    }

    /** Shows the value in the editor's parts. */
    protected void loadValue(T value) {
    }

    /** Makes the value from the editor's parts. */
    protected T saveValue() {
        return d_value;
    }

    /**
     * Registers a part (a value editor, a value field or a table): each change of it updates this
     * editor's value.
     */
    public <E> E registerEd(E ed) {
        if (ed instanceof IValEditor)
            ((IValEditor<?>) ed).addValueListener(e -> updateValue());
        else if (ed instanceof guiFormattedFld)
            ((guiFormattedFld<?>) ed).addValueListener(guiFormattedFld.VAL_CHANGE, e -> updateValue());
        else if (ed instanceof JTable)
            ((JTable) ed).getModel().addTableModelListener(e -> updateValue());
        return ed;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void addValueListener(PropertyChangeListener listener) {
        d_pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removeValueListener(PropertyChangeListener listener) {
        d_pcs.removePropertyChangeListener(listener);
    }

    @Override
    public PropertyChangeListener[] getValueListeners() {
        return d_pcs.getPropertyChangeListeners();
    }
}
