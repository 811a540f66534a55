// Small replacement of the vendor class thunderheadeng.gui.guiField, written from its callers.
package thunderheadeng.gui;

import javax.swing.JFormattedTextField;

public abstract class guiField extends JFormattedTextField {
}
