// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorValEditor, written from its callers.
package thunderheadeng.gui.colorscheme;


public class ColorValEditor {
}
