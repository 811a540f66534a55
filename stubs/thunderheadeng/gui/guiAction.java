// Small replacement of the vendor class thunderheadeng.gui.guiAction, written from its callers.
package thunderheadeng.gui;

import javax.swing.AbstractAction;

public class guiAction extends AbstractAction {
}
