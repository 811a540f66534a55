// Small replacement of the vendor class thunderheadeng.gui.SecondClickRenameListener, written from its callers.
package thunderheadeng.gui;

import java.awt.event.MouseAdapter;

public class SecondClickRenameListener extends MouseAdapter {
}
