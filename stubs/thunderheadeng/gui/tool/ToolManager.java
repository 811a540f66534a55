// Small replacement of the vendor class thunderheadeng.gui.tool.ToolManager, written from its callers.
package thunderheadeng.gui.tool;


public class ToolManager {
}
