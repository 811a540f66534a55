// Small replacement of the vendor class thunderheadeng.gui.DropDownButton, written from its callers.
package thunderheadeng.gui;

import javax.swing.JButton;

public class DropDownButton extends JButton {
}
