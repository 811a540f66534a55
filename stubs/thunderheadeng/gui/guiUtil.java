// Small replacement of the vendor class thunderheadeng.gui.guiUtil, written from its callers.
package thunderheadeng.gui;


public class guiUtil {
}
