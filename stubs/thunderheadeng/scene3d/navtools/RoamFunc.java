// Small replacement of the vendor class thunderheadeng.scene3d.navtools.RoamFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.Camera;

/**
 * Walks the camera through the model: left drag turns the view (looking around from where the
 * camera stands), right drag moves forward/back and turns, middle drag slides; arrow keys and W/S
 * move. Clicks select through the selection function. Speeds follow the model's size.
 */
public class RoamFunc extends AToolFunction<CursorTool> {
    public static final ImageIcon ICON = NavIcons.blank();

    private static final double TURN_SPEED = Math.PI / 600;

    private final SelectionFunc d_selFunc;
    private double d_moveSpeed = 0.05;
    private Point2d d_press, d_last;
    private int d_button;
    private boolean d_dragged;

    public RoamFunc(SelectionFunc selFunc) {
        d_selFunc = selFunc;
    }

    /** Sets the distance moved per pixel or key press from the size of the model. */
    public void setModelBounds(AABox bounds) {
        if (bounds == null || !bounds.isValid())
            return;
        double size = bounds.getMin().distance(bounds.getMax());
        d_moveSpeed = Math.max(size / 1000, 1e-3);
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    private static Camera camera(CursorTool tool) {
        return tool.getView() == null ? null : tool.getView().getCamera();
    }

    /** Turns the view direction about the camera's location. */
    private static void look(Camera cam, double yaw, double pitch) {
        Vector3d dir = new Vector3d();
        dir.sub(cam.getReference(), cam.getLocation());
        Matrix4d rot = new Matrix4d();
        rot.rotZ(yaw);
        Matrix4d p = new Matrix4d();
        p.set(new javax.vecmath.AxisAngle4d(cam.getRightVector(), pitch));
        rot.mul(p);
        rot.transform(dir);
        Vector3d up = cam.getUp();
        rot.transform(up);
        Point3d ref = cam.getLocation();
        ref.add(dir);
        cam.set(cam.getLocation(), ref, up);
    }

    private void walk(Camera cam, double forward, double side) {
        Vector3d v = cam.getViewVector();
        v.z = 0;
        if (v.lengthSquared() < 1e-12)
            v = cam.getUp();
        v.z = 0;
        if (v.lengthSquared() > 0)
            v.normalize();
        Vector3d r = cam.getRightVector();
        Vector3d d = new Vector3d();
        d.scaleAdd(forward * d_moveSpeed, v, d);
        d.scaleAdd(side * d_moveSpeed, r, d);
        cam.translate(d);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_press = d_last = new Point2d(e.getX(), e.getY());
        d_button = e.getButton();
        d_dragged = false;
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        Camera cam = camera(tool);
        Point2d p = new Point2d(e.getX(), e.getY());
        if (cam == null || d_last == null)
            return;
        d_dragged |= CursorTool.aboveTolerance(0, d_press, p);
        double dx = p.x - d_last.x, dy = p.y - d_last.y;
        if (d_button == MouseEvent.BUTTON1)
            look(cam, -dx * TURN_SPEED, -dy * TURN_SPEED);
        else if (d_button == MouseEvent.BUTTON3) {
            look(cam, -dx * TURN_SPEED, 0);
            walk(cam, -dy, 0);
        } else
            walk(cam, 0, dx);
        d_last = p;
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if (!d_dragged && d_press != null && d_button == MouseEvent.BUTTON1 && d_selFunc != null)
            d_selFunc.select(tool, e, d_press, null);
        d_press = d_last = null;
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        Camera cam = camera(tool);
        if (cam != null) {
            walk(cam, -e.getPreciseWheelRotation() * 20, 0);
            tool.repaintSurface();
        }
    }

    @Override
    public void keyPressed(CursorTool tool, KeyEvent e) {
        Camera cam = camera(tool);
        if (cam == null)
            return;
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP:
        case KeyEvent.VK_W:
            walk(cam, 10, 0);
            break;
        case KeyEvent.VK_DOWN:
        case KeyEvent.VK_S:
            walk(cam, -10, 0);
            break;
        case KeyEvent.VK_LEFT:
            look(cam, 10 * TURN_SPEED, 0);
            break;
        case KeyEvent.VK_RIGHT:
            look(cam, -10 * TURN_SPEED, 0);
            break;
        case KeyEvent.VK_A:
            walk(cam, 0, -10);
            break;
        case KeyEvent.VK_D:
            walk(cam, 0, 10);
            break;
        default:
            return;
        }
        tool.repaintSurface();
    }

    @Override
    public <F> Optional<F> findFunc(Class<F> type) {
        if (type.isInstance(this))
            return Optional.of(type.cast(this));
        return d_selFunc == null ? Optional.empty() : d_selFunc.findFunc(type);
    }
}
