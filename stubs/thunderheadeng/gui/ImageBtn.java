// Small replacement of the vendor class thunderheadeng.gui.ImageBtn, written from its callers.
package thunderheadeng.gui;

import javax.swing.JButton;

public class ImageBtn extends JButton {
}
