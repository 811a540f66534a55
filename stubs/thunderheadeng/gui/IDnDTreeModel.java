// Small replacement of the vendor class thunderheadeng.gui.IDnDTreeModel, written from its callers.
package thunderheadeng.gui;

import javax.swing.tree.TreeModel;

public interface IDnDTreeModel extends TreeModel {
}
