// Small replacement of the vendor class thunderheadeng.gui.PanPane, written from its callers.
package thunderheadeng.gui;

import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/** Scroll pane that can be scrolled to an edge of its view in one call. */
public class PanPane extends JScrollPane {
    private static final long serialVersionUID = 1L;

    /** The edge to scroll to. */
    public enum ScrollDir {
        LEFT, RIGHT, UP, DOWN
    }

    public PanPane() {
        super();
    }

    /** Scrolls the view to the given edge (the other coordinate stays). */
    public void scroll(ScrollDir dir) {
        JViewport vp = getViewport();
        if (vp == null || vp.getView() == null)
            return;
        Point p = vp.getViewPosition();
        int maxX = Math.max(0, vp.getView().getWidth() - vp.getWidth());
        int maxY = Math.max(0, vp.getView().getHeight() - vp.getHeight());
        switch (dir) {
        case LEFT: p.x = 0; break;
        case RIGHT: p.x = maxX; break;
        case UP: p.y = 0; break;
        default: p.y = maxY; break;
        }
        vp.setViewPosition(p);
    }
}
