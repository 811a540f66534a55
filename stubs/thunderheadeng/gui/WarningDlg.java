// Small replacement of the vendor class thunderheadeng.gui.WarningDlg, written from its callers.
package thunderheadeng.gui;


public class WarningDlg<T> extends guiDialog {
}
