// Small replacement of the vendor class thunderheadeng.gui.table.guiTableEditor, written from its callers.
package thunderheadeng.gui.table;

import thunderheadeng.gui.guiPanel;

public class guiTableEditor extends guiPanel {
}
