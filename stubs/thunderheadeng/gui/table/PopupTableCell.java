// Small replacement of the vendor class thunderheadeng.gui.table.PopupTableCell, written from its callers.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Cell whose value is edited in a popup (a dialog or chooser) opened by a click: popup gets the
 * current value and gives the new one (null keeps the old). format gives the cell's text.
 */
public class PopupTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final Function<T, T> d_popup;
    private final Function<T, String> d_format;
    private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();
    private final JLabel d_editLabel = new JLabel();
    private T d_value;

    public PopupTableCell(Function<T, T> popup, Function<T, String> format) {
        d_popup = popup;
        d_format = format;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        d_value = (T) value;
        d_editLabel.setText(d_format.apply(d_value));
        SwingUtilities.invokeLater(() -> {
            T result = d_popup.apply(d_value);
            if (result != null) {
                d_value = result;
                stopCellEditing();
            } else
                cancelCellEditing();
        });
        return d_editLabel;
    }

    @Override
    public Object getCellEditorValue() {
        return d_value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        d_renderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        d_renderer.setText(d_format.apply((T) value));
        return d_renderer;
    }
}
