// Small replacement of the vendor class thunderheadeng.gui.dialogs.ShowObjectsDialog, written from its callers.
package thunderheadeng.gui.dialogs;

import thunderheadeng.gui.guiDialog;

public class ShowObjectsDialog<T> extends guiDialog {
}
