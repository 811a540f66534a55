// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorButton, written from its callers.
package thunderheadeng.gui.colorscheme;

import javax.swing.JButton;

public class ColorButton extends JButton {
}
