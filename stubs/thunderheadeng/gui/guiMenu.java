// Small replacement of the vendor class thunderheadeng.gui.guiMenu, written from its callers.
package thunderheadeng.gui;

import javax.swing.JMenu;

/** Menu whose name may mark its mnemonic with '&' (as in "&View"). */
public class guiMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public guiMenu(String name) {
        super();
        int amp = name.indexOf('&');
        if (amp >= 0 && amp + 1 < name.length()) {
            setText(name.substring(0, amp) + name.substring(amp + 1));
            setMnemonic(Character.toUpperCase(name.charAt(amp + 1)));
            setDisplayedMnemonicIndex(amp);
        } else
            setText(name);
    }
}
