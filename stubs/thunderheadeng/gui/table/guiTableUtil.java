// Small replacement of the vendor class thunderheadeng.gui.table.guiTableUtil, written from its callers.
package thunderheadeng.gui.table;


public class guiTableUtil {
}
