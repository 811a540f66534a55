// Small replacement of the vendor class thunderheadeng.gui.ContextMenuModel, written from its callers.
package thunderheadeng.gui;


public interface ContextMenuModel {
}
