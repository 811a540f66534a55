// Small replacement of the vendor class thunderheadeng.gui.ThemeChooserMenu, written from its callers.
package thunderheadeng.gui;

import javax.swing.JMenu;

public class ThemeChooserMenu extends JMenu {
}
