// Small replacement of the vendor class thunderheadeng.scene3d.navtools.ZoomFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Zooms: dragging up comes closer about the pressed point; the wheel zooms about the cursor. */
public class ZoomFunc extends AToolFunction<CursorTool> {
    public static final ImageIcon ICON = NavIcons.blank();

    /** Zoom factor per pixel of vertical drag. */
    private static final double DRAG_RATE = 1.01;
    /** Zoom factor per wheel notch. */
    private static final double WHEEL_RATE = 1.2;

    private Point2d d_press, d_last;

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_press = d_last = new Point2d(e.getX(), e.getY());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        Camera cam = tool.getView() == null ? null : tool.getView().getCamera();
        Point2d p = new Point2d(e.getX(), e.getY());
        if (cam != null && d_last != null) {
            cam.zoom(Math.pow(DRAG_RATE, d_last.y - p.y), tool.toScreen(d_press));
            tool.repaintSurface();
        }
        d_last = p;
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        d_press = d_last = null;
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        wheelZoom(tool, e);
    }

    @Override
    public boolean isActive(CursorTool tool) {
        return d_last != null;
    }

    /** Zooms about the cursor by one step per wheel notch (toward the user zooms out). */
    static void wheelZoom(CursorTool tool, MouseWheelEvent e) {
        Camera cam = tool.getView() == null ? null : tool.getView().getCamera();
        if (cam == null)
            return;
        cam.zoom(Math.pow(WHEEL_RATE, -e.getPreciseWheelRotation()), tool.toScreen(new Point2d(e.getX(), e.getY())));
        tool.repaintSurface();
    }
}
