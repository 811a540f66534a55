// Small replacement of the vendor class thunderheadeng.gui.table.guiDefaultTableModel, written from its callers.
package thunderheadeng.gui.table;

import javax.swing.table.DefaultTableModel;

public class guiDefaultTableModel extends DefaultTableModel {
}
