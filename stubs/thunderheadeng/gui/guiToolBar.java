// Small replacement of the vendor class thunderheadeng.gui.guiToolBar, written from its callers.
package thunderheadeng.gui;

import javax.swing.JToolBar;

public class guiToolBar extends JToolBar {
}
