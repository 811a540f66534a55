// Small replacement of the vendor class thunderheadeng.gui.guiStatusMessage, written from its callers.
package thunderheadeng.gui;

import javax.swing.JLabel;

public class guiStatusMessage extends JLabel {
}
