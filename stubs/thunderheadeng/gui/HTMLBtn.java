// Small replacement of the vendor class thunderheadeng.gui.HTMLBtn, written from its callers.
package thunderheadeng.gui;

import javax.swing.JButton;

public class HTMLBtn extends JButton {
}
