// Small replacement of the vendor class thunderheadeng.gui.tool.SwingMouse, written from its callers.
package thunderheadeng.gui.tool;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Keeps the mouse position and the buttons held down, from a component's mouse events. */
public class SwingMouse extends MouseAdapter {
    private final Point d_pos = new Point();
    private int d_buttons = 0;

    @Override
    public synchronized void mousePressed(MouseEvent e) {
        d_buttons |= 1 << e.getButton();
        d_pos.setLocation(e.getPoint());
    }

    @Override
    public synchronized void mouseReleased(MouseEvent e) {
        d_buttons &= ~(1 << e.getButton());
        d_pos.setLocation(e.getPoint());
    }

    @Override
    public synchronized void mouseMoved(MouseEvent e) {
        d_pos.setLocation(e.getPoint());
    }

    @Override
    public synchronized void mouseDragged(MouseEvent e) {
        d_pos.setLocation(e.getPoint());
    }
}
