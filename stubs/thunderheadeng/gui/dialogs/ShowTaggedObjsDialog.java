// Small replacement of the vendor class thunderheadeng.gui.dialogs.ShowTaggedObjsDialog, written from its callers.
package thunderheadeng.gui.dialogs;

import thunderheadeng.gui.guiDialog;

public class ShowTaggedObjsDialog extends guiDialog {
}
