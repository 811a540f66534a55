// Small replacement of the vendor class thunderheadeng.gui.table.guiTableUtil, written from its callers.
package thunderheadeng.gui.table;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.TableColumn;

import thunderheadeng.util.Pair;

/** Makers of the usual tables. */
public final class guiTableUtil {

    private guiTableUtil() {
    }

    /** A table of the given columns (names and classes) to which rows can be added. */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes) {
        guiDefaultTableModel model = new guiDefaultTableModel(headers);
        for (int c = 0; c < classes.length; c++)
            model.setColumnClass(c, classes[c]);
        return new guiTable(model, 0);
    }

    /** A table of objects made by newRow, with the given columns, showing visibleRows rows. */
    public static <T> Pair<guiTable, ObjectTableModel<T>> objectTable(Supplier<T> newRow, List<TableColProp<T, ?>> cols,
            int visibleRows) {
        ObjectTableModel<T> model = new ObjectTableModel<>(newRow, cols);
        guiTable table = new guiTable(model, visibleRows);
        for (int c = 0; c < cols.size(); c++) {
            TableColumn col = table.getColumnModel().getColumn(c);
            TableColProp<T, ?> p = cols.get(c);
            if (p.editor != null)
                col.setCellEditor(p.editor);
            if (p.renderer != null)
                col.setCellRenderer(p.renderer);
        }
        return new Pair<>(table, model);
    }
}
