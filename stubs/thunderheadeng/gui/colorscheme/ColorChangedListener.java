// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorChangedListener, written from its callers.
package thunderheadeng.gui.colorscheme;


public interface ColorChangedListener {
}
