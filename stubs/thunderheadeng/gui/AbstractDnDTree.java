// Small replacement of the vendor class thunderheadeng.gui.AbstractDnDTree, written from its callers.
package thunderheadeng.gui;

import javax.swing.JTree;

public class AbstractDnDTree extends JTree {
}
