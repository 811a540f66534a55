// Small replacement of the vendor class thunderheadeng.gui.tool.Tool, written from its callers.
package thunderheadeng.gui.tool;


public interface Tool {
}
