// Small replacement of the vendor class thunderheadeng.gui.Utils, written from its callers.
package thunderheadeng.gui;


public class Utils {
}
