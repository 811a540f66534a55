// Small replacement of the vendor class thunderheadeng.gui.RenameDialog, written from its callers.
package thunderheadeng.gui;


public class RenameDialog<T> extends guiDialog {
}
