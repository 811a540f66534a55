// Small replacement of the vendor class thunderheadeng.gui.NoIcon, written from its callers.
package thunderheadeng.gui;

import javax.swing.Icon;

public class NoIcon implements Icon {
}
