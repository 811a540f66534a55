// Small replacement of the vendor class thunderheadeng.gui.table.guiDefaultTableModel, written from its callers.
package thunderheadeng.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * Table model with a class per column and per-column editability. Rows may be added only while
 * the model is growable, and up to its maximum row count.
 */
public class guiDefaultTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;

    private final Map<Integer, Class<?>> d_colClasses = new HashMap<>();
    private Class<?> d_defClass = Object.class;
    private final boolean[] d_editable;
    private final boolean d_growable;
    private final int d_maxRows;

    /**
     * @param rows rows at the start
     * @param cols columns
     * @param growable whether rows may be added and removed
     * @param maxRows most rows (a growable model without limit: 0 or less)
     * @param fixedFirst unused order flag; kept for the callers' argument list
     * @param editableCols how many of the last columns are editable
     */
    public guiDefaultTableModel(int rows, int cols, boolean growable, int maxRows, boolean fixedFirst, int editableCols) {
        super(rows, cols);
        d_growable = growable;
        d_maxRows = maxRows;
        d_editable = new boolean[cols];
        for (int c = Math.max(0, cols - editableCols); c < cols; c++)
            d_editable[c] = true;
    }

    /** A growable model with the given column names, all editable. */
    public guiDefaultTableModel(String[] headers) {
        super(headers, 0);
        d_growable = true;
        d_maxRows = 0;
        d_editable = new boolean[headers.length];
        java.util.Arrays.fill(d_editable, true);
    }

    public boolean isGrowable() {
        return d_growable && (d_maxRows <= 0 || getRowCount() < d_maxRows);
    }

    /** The class of every column that has no class of its own. */
    public void setColumnClass(Class<?> type) {
        d_defClass = type;
        fireTableStructureChanged();
    }

    public void setColumnClass(int col, Class<?> type) {
        d_colClasses.put(col, type);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return d_colClasses.getOrDefault(col, d_defClass);
    }

    public void setColumnEditable(int col, boolean editable) {
        if (col >= 0 && col < d_editable.length)
            d_editable[col] = editable;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col >= 0 && col < d_editable.length && d_editable[col];
    }
}
