// Small replacement of the vendor class thunderheadeng.gui.guiComboBox, written from its callers.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * Combo box with a modified flag (set when the user picks an item), a way to replace all items,
 * and an optional filter of the items that may be selected (others, such as headers, are skipped).
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;
    private Predicate<Object> d_selFilter = null;

    public guiComboBox() {
        super();
        init();
    }

    public guiComboBox(T[] items) {
        super(items);
        init();
    }

    public guiComboBox(Collection<? extends T> items) {
        super(new DefaultComboBoxModel<T>(new java.util.Vector<T>(items)));
        init();
    }

    /** A combo box over model (whose items may be typed more loosely than T). */
    @SuppressWarnings("unchecked")
    public guiComboBox(ComboBoxModel<?> model) {
        super((ComboBoxModel<T>) model);
        init();
    }

    private void init() {
        addActionListener(e -> d_modified = true);
    }

    /** Replaces all items, keeping the selection when the selected item is still there. */
    public void setItems(Collection<? extends T> items) {
        Object sel = getSelectedItem();
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>(new java.util.Vector<T>(items));
        boolean modified = d_modified;
        setModel(model);
        if (sel != null && model.getIndexOf(sel) >= 0)
            model.setSelectedItem(sel);
        d_modified = modified;
    }

    /** The model (whose items may be typed more loosely than T, see the constructor). */
    @Override
    @SuppressWarnings("rawtypes")
    public ComboBoxModel getModel() {
        return super.getModel();
    }

    /** The selected item, as the type of the items. */
    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }

    /** Sets the renderer of the items (one made for looser-typed items too). */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setRenderer(ListCellRenderer renderer) {
        super.setRenderer(renderer);
    }

    /** Replaces all items with those of the array (its items may be typed more loosely than T). */
    @SuppressWarnings("unchecked")
    public void setItems(Object[] items) {
        setItems((List<T>) (List<?>) Arrays.asList(items));
    }

    /** Appends an item (typed as loosely as the model's items). */
    @SuppressWarnings("unchecked")
    public void add(Object item) {
        addItem((T) item);
    }

    public List<T> getAllItems() {
        List<T> items = new ArrayList<>(getItemCount());
        for (int i = 0; i < getItemCount(); i++)
            items.add(getItemAt(i));
        return items;
    }

    /** Only items accepted by the filter can be selected. */
    public void setSelectionFilter(Predicate<Object> filter) {
        d_selFilter = filter;
    }

    @Override
    public void setSelectedItem(Object item) {
        if (d_selFilter != null && !d_selFilter.test(item)) {
            // skip to the next selectable item in the direction of the move
            int ix = indexOf(item);
            int cur = getSelectedIndex();
            if (ix < 0)
                return;
            int dir = ix >= cur ? 1 : -1;
            for (int i = ix + dir; i >= 0 && i < getItemCount(); i += dir) {
                if (d_selFilter.test(getItemAt(i))) {
                    super.setSelectedItem(getItemAt(i));
                    return;
                }
            }
            return;
        }
        super.setSelectedItem(item);
    }

    private int indexOf(Object item) {
        for (int i = 0; i < getItemCount(); i++)
            if (Objects.equals(getItemAt(i), item))
                return i;
        return -1;
    }

    /** A choice from the list is always valid. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return true;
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
