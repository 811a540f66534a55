// Small replacement of the vendor class thunderheadeng.gui.table.guiTable, written from its callers.
package thunderheadeng.gui.table;

import javax.swing.JTable;

public class guiTable extends JTable {
}
