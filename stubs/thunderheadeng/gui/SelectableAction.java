// Small replacement of the vendor class thunderheadeng.gui.SelectableAction, written from its callers.
package thunderheadeng.gui;


public abstract class SelectableAction extends guiAction {
}
