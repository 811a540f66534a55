// Small replacement of the vendor class thunderheadeng.gui.AbstractComponentListener, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ComponentAdapter;

public class AbstractComponentListener extends ComponentAdapter {
}
