// Small replacement of the vendor class thunderheadeng.gui.guiCheckBox, written from its callers.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox {
}
