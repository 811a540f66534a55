// Small replacement of the vendor class thunderheadeng.gui.guiComboBox, written from its callers.
package thunderheadeng.gui;

import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T> {
}
