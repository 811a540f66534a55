// Small replacement of the vendor class thunderheadeng.gui.MenuBuilder, written from its callers.
package thunderheadeng.gui;


public class MenuBuilder {
}
