// Small replacement of the vendor class thunderheadeng.gui.ContextMenuListener, written from its callers.
package thunderheadeng.gui;

import java.awt.event.MouseAdapter;

public class ContextMenuListener extends MouseAdapter {
}
