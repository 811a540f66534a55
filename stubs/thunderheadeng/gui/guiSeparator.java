// Small replacement of the vendor class thunderheadeng.gui.guiSeparator, written from its callers.
package thunderheadeng.gui;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator {
}
