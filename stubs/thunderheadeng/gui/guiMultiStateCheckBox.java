// Small replacement of the vendor class thunderheadeng.gui.guiMultiStateCheckBox, written from its callers.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiMultiStateCheckBox extends JCheckBox {
}
