// Small replacement of the vendor class thunderheadeng.scene3d.navtools.CursorTool, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

/**
 * A tool driven by the mouse over a view. On each mouse event it snaps the cursor (P1; P0 is the
 * snap of the last press) with its function's snap mode, filter and constraint, then hands the
 * event to its function.
 */
public class CursorTool implements Tool, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
    /** Base drag tolerance, in pixels. */
    public static final int DRAG_TOLERANCE = 3;

    /** A ray: its start and unit direction. */
    public static class Ray {
        public final Point3d begin;
        public final Vector3d dir;

        public Ray(Point3d begin, Vector3d dir) {
            this.begin = begin;
            this.dir = dir;
        }
    }

    private final IToolController d_controller;
    private final IToolFunction<?> d_func;
    private View d_view;
    private SnapInfo d_p0, d_p1;
    private Pair<SnapMode, IIsectFilter> d_snapInfo;
    private boolean d_useOwnSnapInfo;
    private int d_buttonsDown;
    private int d_repaintPaused;
    private boolean d_repaintPending;
    private boolean d_guidesVisible = true, d_pointerVisible = true;
    private boolean d_active;
    private boolean d_cancelOnRightClick = true;

    public CursorTool(IToolController controller, IToolFunction<?> func) {
        d_controller = controller;
        d_func = func;
        d_p0 = d_p1 = new SnapInfo(null, null, Collections.emptyList(), Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    private IToolFunction<CursorTool> func() {
        return (IToolFunction<CursorTool>) d_func;
    }

    public IToolFunction<?> getFunction() {
        return d_func;
    }

    /** The tool's function, or the first function of the given class it is made of. */
    public <F> Optional<F> findFunc(Class<F> type) {
        return d_func == null ? Optional.empty() : d_func.findFunc(type);
    }

    /** The component the tool works in. */
    public Component getAttachedComponent() {
        return d_controller == null ? null : d_controller.getRenderComp();
    }

    public View getView() {
        return d_view;
    }

    public void setView(View view) {
        d_view = view;
    }

    // ---- snapping ----

    /** The snap of the last mouse press. */
    public SnapInfo getP0() {
        return d_p0;
    }

    /** The snap of the current mouse position. */
    public SnapInfo getP1() {
        return d_p1;
    }

    /** Snaps with this mode and filter instead of the function's. */
    public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
        d_snapInfo = new Pair<>(mode, filter);
        d_useOwnSnapInfo = true;
    }

    /** Snaps with the function's mode and filter again. */
    public void clearSnapInfo() {
        d_snapInfo = null;
        d_useOwnSnapInfo = false;
    }

    /** The plane points go to when nothing is hit: the view's reference plane in parallel views, else z = 0. */
    public ISnapConstraint getDefaultConstraint() {
        Camera cam = d_view == null ? null : d_view.getCamera();
        if (cam instanceof OrthoCamera)
            return new PlanarConstraint(cam.getRefPlane());
        return new PlanarConstraint(new Plane3d(new Vector3d(0, 0, 1), new Point3d()));
    }

    /** Snaps a component point. */
    public SnapInfo snap(Point2d sc) {
        Camera cam = d_view == null ? null : d_view.getCamera();
        if (cam == null)
            return new SnapInfo(sc, null, Collections.emptyList(), Collections.emptyList());
        Pair<Point3d, Vector3d> ray = d_view.getPickRay(sc);
        Pair<SnapMode, IIsectFilter> info = d_useOwnSnapInfo ? d_snapInfo : func().getSnapInfo(this);
        GeomPicker snapper = d_controller == null ? null : d_controller.getSnapper();
        List<IsectInfo> hits = Collections.emptyList();
        if (snapper != null && info != null && info.v1 != null && info.v1 != SnapMode.NONE) {
            double max = Double.isInfinite(cam.getFar()) ? 1e12 : cam.getFar() - Math.min(0, cam.getNear());
            switch (info.v1) {
            case ANY:
                hits = snapper.pickRay(ray.v1, ray.v2, max, null);
                break;
            case FILTERED_ONE_PASS:
                hits = snapper.pickRay(ray.v1, ray.v2, max, info.v2);
                break;
            default:
                hits = snapper.pickRay(ray.v1, ray.v2, max, info.v2);
                if (hits.isEmpty())
                    hits = snapper.pickRay(ray.v1, ray.v2, max, null);
                break;
            }
        }
        ISnapConstraint constraint = func().getSnapConstraint(this);
        Runnable validate = () -> {
        };
        Point3d ref = null;
        Collection<IsectInfo> constrained = Collections.emptyList();
        if (constraint != null) {
            if (!hits.isEmpty())
                constrained = constraint.snapPoint(validate, hits, ray.v2);
            if (constrained == null)
                constrained = Collections.emptyList();
            else {
                Pair<Point3d, Collection<IsectInfo>> r = constraint.snapRay(validate, ray.v1, ray.v2);
                if (r != null) {
                    ref = r.v1;
                    constrained = r.v2 == null ? Collections.emptyList() : r.v2;
                }
            }
            if (ref == null && !constrained.isEmpty())
                ref = constrained.iterator().next().isectPoint;
        }
        if (ref == null && !hits.isEmpty())
            ref = hits.get(0).isectPoint;
        if (ref == null) {
            Pair<Point3d, Collection<IsectInfo>> r = getDefaultConstraint().snapRay(validate, ray.v1, ray.v2);
            ref = r != null ? r.v1 : new Point3d(cam.getReference());
        }
        return new SnapInfo(sc, ref, hits, constrained);
    }

    private void updateP1(MouseEvent e) {
        d_p1 = snap(new Point2d(e.getX(), e.getY()));
    }

    /** The ray from the camera through a world point. */
    public Ray getPickRay(Point3d world) {
        Pair<Point3d, Vector3d> r = d_view.getPickRay(world);
        return new Ray(r.v1, r.v2);
    }

    /** The ray under a component point. */
    public Ray getPickRay(Point2d sc) {
        Pair<Point3d, Vector3d> r = d_view.getPickRay(sc);
        return new Ray(r.v1, r.v2);
    }

    /** Whether two component points are further apart than the drag tolerance plus tol pixels. */
    public static boolean aboveTolerance(int tol, Point2d a, Point2d b) {
        if (a == null || b == null)
            return false;
        return a.distance(b) > DRAG_TOLERANCE + tol;
    }

    /** Whether the cursor moved further than the drag tolerance plus tol pixels since the last press. */
    public boolean aboveTolerance(int tol) {
        return dragAboveTolerance(tol);
    }

    /** Whether the given mouse button (MouseEvent.BUTTON1...) is held down. */
    public boolean isDragging(int button) {
        return (d_buttonsDown & (1 << button)) != 0;
    }

    /** Whether the mouse moved beyond the tolerance since the last press. */
    public boolean dragAboveTolerance(int tol) {
        return aboveTolerance(tol, d_p0.referenceSnapSc, d_p1.referenceSnapSc);
    }

    // ---- tool life ----

    public void activate() {
        d_active = true;
        func().activate(this);
        Component c = d_controller == null ? null : d_controller.getRenderComp();
        if (c != null)
            c.setCursor(getCursor());
        updateStatusMessage();
    }

    public void deactivate() {
        func().deactivate(this);
        d_active = false;
        d_buttonsDown = 0;
    }

    /** Cancels what the tool is doing; true when something was cancelled. */
    public boolean cancel() {
        boolean cancelled = func().cancel(this);
        d_buttonsDown = 0;
        repaintSurface();
        return cancelled;
    }

    /** Ends the tool, its work done. */
    public void finish() {
        if (d_controller != null)
            d_controller.endTool(this, false);
    }

    /** Whether a right click (without dragging) cancels the tool. */
    public void setCancelOnRightClick(boolean cancel) {
        d_cancelOnRightClick = cancel;
    }

    /** A point for messages, in the display length unit (no point yet: empty). */
    public String toString(Point3d p) {
        if (p == null)
            return "";
        return String.format("(%s, %s, %s)", toString(p.x), toString(p.y), toString(p.z));
    }

    /** A length for messages, from the model length unit to the display unit. */
    public String toString(double length) {
        Unit[] units = d_controller == null ? null : d_controller.getLengthUnits();
        if (units == null || units.length == 0 || units[0] == null)
            return String.format("%.3f", length);
        Unit shown = units.length > 1 && units[1] != null ? units[1] : units[0];
        return String.format("%.3f %s", units[0].convert(length, shown), shown);
    }

    public Cursor getCursor() {
        Cursor c = func().getCursor(this);
        return c != null ? c : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void setGuidesVisible(boolean visible) {
        d_guidesVisible = visible;
    }

    public void setPointerVisible(boolean visible) {
        d_pointerVisible = visible;
    }

    public void updateStatusMessage() {
        if (d_controller == null || d_controller.getStatusMessage() == null)
            return;
        String msg = func().getStatusMessage(this);
        d_controller.getStatusMessage().setText(msg == null ? "" : msg);
    }

    public void pauseRepaint() {
        d_repaintPaused++;
    }

    public void resumeRepaint() {
        if (d_repaintPaused > 0)
            d_repaintPaused--;
        if (d_repaintPaused == 0 && d_repaintPending) {
            d_repaintPending = false;
            repaintSurface();
        }
    }

    public void repaintSurface() {
        if (d_repaintPaused > 0) {
            d_repaintPending = true;
            return;
        }
        Component c = d_controller == null ? null : d_controller.getRenderComp();
        if (c != null)
            c.repaint();
    }

    // ---- events ----

    @Override
    public void mousePressed(MouseEvent e) {
        updateP1(e);
        d_p0 = d_p1;
        d_buttonsDown |= 1 << e.getButton();
        func().mousePressed(this, e);
        updateStatusMessage();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        updateP1(e);
        func().mouseReleased(this, e);
        boolean dragged = dragAboveTolerance(0);
        d_buttonsDown &= ~(1 << e.getButton());
        if (e.getButton() == MouseEvent.BUTTON3 && d_cancelOnRightClick && !dragged)
            cancel();
        updateStatusMessage();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        updateP1(e);
        func().mouseDragged(this, e);
        updateStatusMessage();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        updateP1(e);
        func().mouseMoved(this, e);
        updateStatusMessage();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        func().mouseClicked(this, e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        func().mouseEntered(this, e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        func().mouseExited(this, e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        func().mouseWheelMoved(this, e);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancel();
            return;
        }
        func().keyPressed(this, e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        func().keyReleased(this, e);
    }

    // ---- helpers for functions ----

    /** A component point (y down) as a screen point of the view's camera (y up). */
    public Point2d toScreen(Point2d sc) {
        return new Point2d(sc.x, d_view.getSurface().getHeight() - sc.y);
    }

    protected static boolean testBit(int value, int mask) {
        return (value & mask) == mask;
    }
}
