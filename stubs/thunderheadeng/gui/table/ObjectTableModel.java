// Small replacement of the vendor class thunderheadeng.gui.table.ObjectTableModel, written from its callers.
package thunderheadeng.gui.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

/** Table of objects, one per row, whose columns read and write their properties. */
public class ObjectTableModel<T> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private final Supplier<T> d_newRow;
    private final List<TableColProp<T, ?>> d_cols;
    private final List<T> d_rows = new ArrayList<>();

    public ObjectTableModel(Supplier<T> newRow, List<TableColProp<T, ?>> cols) {
        d_newRow = newRow;
        d_cols = new ArrayList<>(cols);
    }

    /** The rows' objects, in order. */
    public List<T> getRows() {
        return new ArrayList<>(d_rows);
    }

    public void setRows(List<? extends T> rows) {
        d_rows.clear();
        d_rows.addAll(rows);
        fireTableDataChanged();
    }

    /** Adds a new object (made by the model's maker) at index. */
    public void addRow(int index) {
        d_rows.add(index, d_newRow.get());
        fireTableRowsInserted(index, index);
    }

    public void removeRow(int index) {
        d_rows.remove(index);
        fireTableRowsDeleted(index, index);
    }

    /** Moves the row at from to to. */
    public void moveRow(int from, int to) {
        T r = d_rows.remove(from);
        d_rows.add(to, r);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return d_rows.size();
    }

    @Override
    public int getColumnCount() {
        return d_cols.size();
    }

    @Override
    public String getColumnName(int col) {
        return d_cols.get(col).name;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return d_cols.get(col).type;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return d_cols.get(col).setter != null;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return d_cols.get(col).getter.apply(d_rows.get(row));
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        d_cols.get(col).setter.accept(d_rows.get(row), value);
        fireTableRowsUpdated(row, row);
    }
}
