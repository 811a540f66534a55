// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorChangedEvent, written from its callers.
package thunderheadeng.gui.colorscheme;


public class ColorChangedEvent {
}
