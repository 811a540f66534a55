// Small replacement of the vendor class thunderheadeng.gui.guiFrame, written from its callers.
package thunderheadeng.gui;

import javax.swing.JFrame;

public class guiFrame extends JFrame {
}
