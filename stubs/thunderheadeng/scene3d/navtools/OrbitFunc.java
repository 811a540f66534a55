// Small replacement of the vendor class thunderheadeng.scene3d.navtools.OrbitFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Turns the camera about its reference point: sideways about z, up and down about its right vector. */
public class OrbitFunc extends AToolFunction<CursorTool> {
    public static final ImageIcon ICON = NavIcons.blank();

    /** Radians per pixel of drag. */
    private static final double SPEED = Math.PI / 400;

    private Point2d d_last;

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_last = new Point2d(e.getX(), e.getY());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        Camera cam = tool.getView() == null ? null : tool.getView().getCamera();
        Point2d p = new Point2d(e.getX(), e.getY());
        if (cam != null && d_last != null) {
            cam.orbit(-(p.x - d_last.x) * SPEED, -(p.y - d_last.y) * SPEED);
            tool.repaintSurface();
        }
        d_last = p;
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        d_last = null;
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        ZoomFunc.wheelZoom(tool, e);
    }

    @Override
    public boolean isActive(CursorTool tool) {
        return d_last != null;
    }
}
