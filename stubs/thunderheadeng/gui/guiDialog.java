// Small replacement of the vendor class thunderheadeng.gui.guiDialog, written from its callers.
package thunderheadeng.gui;

import javax.swing.JDialog;

public class guiDialog extends JDialog {
}
