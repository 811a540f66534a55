// Small replacement of the vendor class thunderheadeng.gui.table.leanGuiTable, written from its callers.
package thunderheadeng.gui.table;


public class leanGuiTable extends guiTable {
}
