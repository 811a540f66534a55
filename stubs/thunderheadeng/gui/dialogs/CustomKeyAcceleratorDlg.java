// Small replacement of the vendor class thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg, written from its callers.
package thunderheadeng.gui.dialogs;

import thunderheadeng.gui.guiDialog;

public class CustomKeyAcceleratorDlg extends guiDialog {
}
