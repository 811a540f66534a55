// Small replacement of the vendor class thunderheadeng.gui.guiInputDlg, written from its callers.
package thunderheadeng.gui;


public class guiInputDlg<T> extends guiDialog {
}
