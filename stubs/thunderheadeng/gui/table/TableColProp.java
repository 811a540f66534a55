// Small replacement of the vendor class thunderheadeng.gui.table.TableColProp, written from its callers.
package thunderheadeng.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/** One column of an {@link ObjectTableModel}: its name, tooltip, class, how to read and write a row's value. */
public class TableColProp<T, V> {
    public final String name;
    public final String description;
    public final Class<V> type;
    public final Function<T, V> getter;
    public final BiConsumer<T, Object> setter;
    public final TableCellEditor editor;
    public final TableCellRenderer renderer;

    public TableColProp(String name, String description, Class<V> type, Function<T, V> getter,
            BiConsumer<T, Object> setter, TableCellEditor editor) {
        this(name, description, type, getter, setter, editor,
                editor instanceof TableCellRenderer ? (TableCellRenderer) editor : null);
    }

    public TableColProp(String name, String description, Class<V> type, Function<T, V> getter,
            BiConsumer<T, Object> setter, TableCellEditor editor, TableCellRenderer renderer) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.getter = getter;
        this.setter = setter;
        this.editor = editor;
        this.renderer = renderer;
    }
}
