// Small replacement of the vendor class thunderheadeng.gui.guiResponder, written from its callers.
package thunderheadeng.gui;


public class guiResponder {
}
