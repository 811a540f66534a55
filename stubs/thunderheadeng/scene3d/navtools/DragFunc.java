// Small replacement of the vendor class thunderheadeng.scene3d.navtools.DragFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Pans the view: the point under the cursor follows the cursor. */
public class DragFunc extends AToolFunction<CursorTool> {
    public static final ImageIcon ICON = NavIcons.blank();

    private Point2d d_last;

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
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
            cam.pan(tool.toScreen(d_last), tool.toScreen(p));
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
