// Small replacement of the vendor class thunderheadeng.gui.dialogs.AFindDlg, written from its callers.
package thunderheadeng.gui.dialogs;

import thunderheadeng.gui.guiDialog;

public abstract class AFindDlg<T,D> extends guiDialog {
}
