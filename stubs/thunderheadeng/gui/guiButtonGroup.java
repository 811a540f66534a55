// Small replacement of the vendor class thunderheadeng.gui.guiButtonGroup, written from its callers.
package thunderheadeng.gui;

import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup {
}
