// Small replacement of the vendor class thunderheadeng.gui.table.PopupTableCell, written from its callers.
package thunderheadeng.gui.table;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

public class PopupTableCell<T> extends AbstractCellEditor implements TableCellEditor {
}
