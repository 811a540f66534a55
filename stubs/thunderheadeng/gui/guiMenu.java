// Small replacement of the vendor class thunderheadeng.gui.guiMenu, written from its callers.
package thunderheadeng.gui;

import javax.swing.JMenu;

public class guiMenu extends JMenu {
}
