// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorScheme, written from its callers.
package thunderheadeng.gui.colorscheme;


public class ColorScheme {
}
