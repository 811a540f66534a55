// Small replacement of the vendor class thunderheadeng.gui.ContextMenuModel, written from its callers.
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Gives the context menu of a mouse event (null: none). */
public interface ContextMenuModel {
    JPopupMenu getContextMenu(MouseEvent e);
}
