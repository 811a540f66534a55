// Small replacement of the vendor class thunderheadeng.gui.ALibraryDlg, written from its callers.
package thunderheadeng.gui;


public abstract class ALibraryDlg<T> extends guiDialog {
}
