// Small replacement of the vendor class thunderheadeng.gui.DecoratedIcon, written from its callers.
package thunderheadeng.gui;

import javax.swing.Icon;

public class DecoratedIcon implements Icon {
}
