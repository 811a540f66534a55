// Small replacement of the vendor class thunderheadeng.gui.CmdButton, written from its callers.
package thunderheadeng.gui;

import javax.swing.JButton;

public class CmdButton extends JButton {
}
