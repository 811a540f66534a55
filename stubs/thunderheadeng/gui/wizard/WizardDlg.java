// Small replacement of the vendor class thunderheadeng.gui.wizard.WizardDlg, written from its callers.
package thunderheadeng.gui.wizard;

import thunderheadeng.gui.guiDialog;

public class WizardDlg<T> extends guiDialog {
}
