// Small replacement of the vendor class thunderheadeng.gui.table.ObjectTableModel, written from its callers.
package thunderheadeng.gui.table;

import javax.swing.table.AbstractTableModel;

public class ObjectTableModel<T> extends AbstractTableModel {
}
