// Small replacement of the vendor class thunderheadeng.gui.AbstractComponentListener, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ComponentAdapter;

/** Component listener whose methods do nothing unless overridden. */
public class AbstractComponentListener extends ComponentAdapter {
}
