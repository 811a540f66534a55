// Small replacement of the vendor class thunderheadeng.gui.guiStatusBar, written from its callers.
package thunderheadeng.gui;

import javax.swing.JPanel;

public class guiStatusBar extends JPanel {
}
