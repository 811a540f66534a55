// Small replacement of the vendor class thunderheadeng.gui.guiPanel, written from its callers.
package thunderheadeng.gui;

import javax.swing.JPanel;

public class guiPanel extends JPanel {
}
