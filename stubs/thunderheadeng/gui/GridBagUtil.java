// Small replacement of the vendor class thunderheadeng.gui.GridBagUtil, written from its callers.
package thunderheadeng.gui;


public class GridBagUtil {
}
