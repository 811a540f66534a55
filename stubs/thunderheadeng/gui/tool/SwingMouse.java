// Small replacement of the vendor class thunderheadeng.gui.tool.SwingMouse, written from its callers.
package thunderheadeng.gui.tool;


public class SwingMouse {
}
