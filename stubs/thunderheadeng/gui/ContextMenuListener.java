// Small replacement of the vendor class thunderheadeng.gui.ContextMenuListener, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Shows the model's context menu on the platform's popup trigger (right click). */
public class ContextMenuListener extends MouseAdapter {

    private final ContextMenuModel d_model;

    public ContextMenuListener(ContextMenuModel model) {
        d_model = model;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        popup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        popup(e);
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger())
            return;
        JPopupMenu menu = d_model.getContextMenu(e);
        if (menu != null && e.getComponent() != null && e.getComponent().isShowing()) {
            Component c = e.getComponent();
            menu.show(c, e.getX(), e.getY());
        }
    }
}
