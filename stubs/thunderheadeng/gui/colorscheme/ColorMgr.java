// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorMgr, written from its callers.
package thunderheadeng.gui.colorscheme;


public class ColorMgr {
}
