// Small replacement of the vendor class thunderheadeng.gui.table.leanGuiTable, written from its callers.
package thunderheadeng.gui.table;

import javax.swing.table.TableModel;

/** A {@link guiTable} for large read-mostly data: fixed row height and no grid lines. */
public class leanGuiTable extends guiTable {
    private static final long serialVersionUID = 1L;

    public leanGuiTable(TableModel model, int visibleRows) {
        super(model, visibleRows);
        setShowGrid(false);
        setFillsViewportHeight(true);
    }
}
