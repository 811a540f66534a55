// Small replacement of the vendor class thunderheadeng.scene3d.navtools.ZoomBoxFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.ImageIcon;
import javax.vecmath.Point2d;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Zooms so the dragged rectangle fills the view. */
public class ZoomBoxFunc extends AToolFunction<CursorTool> {
    public static final ImageIcon ICON = NavIcons.blank();

    private Point2d d_press, d_last;

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_press = d_last = new Point2d(e.getX(), e.getY());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        d_last = new Point2d(e.getX(), e.getY());
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        Point2d a = d_press, b = new Point2d(e.getX(), e.getY());
        d_press = d_last = null;
        Camera cam = tool.getView() == null ? null : tool.getView().getCamera();
        if (a == null || cam == null || !CursorTool.aboveTolerance(0, a, b))
            return;
        double w = Math.max(1, Math.abs(b.x - a.x)), h = Math.max(1, Math.abs(b.y - a.y));
        Point2d center = tool.toScreen(new Point2d((a.x + b.x) / 2, (a.y + b.y) / 2));
        Point2d mid = new Point2d(cam.getViewportWidth() / 2.0, cam.getViewportHeight() / 2.0);
        cam.pan(center, mid);
        cam.zoom(Math.min(cam.getViewportWidth() / w, cam.getViewportHeight() / h), mid);
        tool.repaintSurface();
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        ZoomFunc.wheelZoom(tool, e);
    }

    @Override
    public boolean cancel(CursorTool tool) {
        boolean was = d_press != null;
        d_press = d_last = null;
        return was;
    }
}
