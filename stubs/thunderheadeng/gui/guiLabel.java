// Small replacement of the vendor class thunderheadeng.gui.guiLabel, written from its callers.
package thunderheadeng.gui;

import javax.swing.JLabel;

public class guiLabel extends JLabel {
}
