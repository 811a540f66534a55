// Small replacement of the vendor class thunderheadeng.gui.BooleanAction, written from its callers.
package thunderheadeng.gui;


public abstract class BooleanAction extends guiAction {
}
