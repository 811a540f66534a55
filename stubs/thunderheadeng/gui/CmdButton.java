// Small replacement of the vendor class thunderheadeng.gui.CmdButton, written from its callers.
package thunderheadeng.gui;

import javax.swing.JButton;

/** Button that runs a command. */
public class CmdButton extends JButton {
    private static final long serialVersionUID = 1L;

    public CmdButton(AbstractCommand cmd) {
        super(cmd);
    }
}
