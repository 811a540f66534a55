// Small replacement of the vendor class thunderheadeng.gui.MRUMenu, written from its callers.
package thunderheadeng.gui;

import javax.swing.JMenu;

public class MRUMenu extends JMenu {
}
