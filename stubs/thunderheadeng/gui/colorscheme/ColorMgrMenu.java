// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorMgrMenu, written from its callers.
package thunderheadeng.gui.colorscheme;

import javax.swing.JMenu;

public class ColorMgrMenu extends JMenu {
}
