// Small replacement of the vendor class thunderheadeng.gui.FilteredIcon, written from its callers.
package thunderheadeng.gui;

import javax.swing.Icon;

public class FilteredIcon implements Icon {
}
