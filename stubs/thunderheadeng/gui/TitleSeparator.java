// Small replacement of the vendor class thunderheadeng.gui.TitleSeparator, written from its callers.
package thunderheadeng.gui;

import javax.swing.JPanel;

public class TitleSeparator extends JPanel {
}
