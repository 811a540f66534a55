// Small replacement of the vendor class thunderheadeng.gui.tool.SwingKeyboard, written from its callers.
package thunderheadeng.gui.tool;


public class SwingKeyboard {
}
