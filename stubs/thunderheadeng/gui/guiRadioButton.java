// Small replacement of the vendor class thunderheadeng.gui.guiRadioButton, written from its callers.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton {
}
