// Small replacement of the vendor class thunderheadeng.scene3d.navtools.ManipFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Pair;

/**
 * Drags handles: a left press on a shown handle starts its manipulation, dragging moves it to
 * the snapped cursor (with the handle's snap filter and constraint), release commits.
 */
public class ManipFunc extends AToolFunction<CursorTool> {
    private final IToolController d_controller;
    private final ManipMgr d_mgr;
    private final GeomPicker d_snapper;
    /** Pick tolerance, in pixels. */
    private final int d_tolerance;
    private final IUnitSrc d_units;
    private boolean d_dragging;

    public ManipFunc(IToolController controller, ManipMgr mgr, GeomPicker snapper, int tolerance, IUnitSrc units) {
        d_controller = controller;
        d_mgr = mgr;
        d_snapper = snapper;
        d_tolerance = tolerance;
        d_units = units;
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    /** The shown handle under a component point, with where it was hit; null when none. */
    public Pair<IHandle, Point3d> findHandle(Point2d sc) {
        if (d_mgr == null || d_snapper == null)
            return null;
        for (IsectInfo ii : d_snapper.pick(sc, new DefaultFilter(IHandle.class)))
            if (ii.obj instanceof IHandle)
                return new Pair<>((IHandle) ii.obj, ii.isectPoint);
        return null;
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || d_mgr == null || d_mgr.isManipulating())
            return;
        Pair<IHandle, Point3d> h = findHandle(new Point2d(e.getX(), e.getY()));
        if (h != null && d_mgr.begin(h.v1, h.v2))
            d_dragging = true;
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        if (!d_dragging || !d_mgr.isManipulating())
            return;
        if (!tool.dragAboveTolerance(0) && d_mgr.getManipLast() == null)
            return;
        Point3d p = tool.getP1().getFinalSnapLocation();
        if (p == null)
            return;
        try {
            d_mgr.modify(p);
        } catch (ManipException ex) {
            // the handle refuses this point: it stays where it was
        }
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if (!d_dragging)
            return;
        d_dragging = false;
        if (d_mgr.isManipulating())
            d_mgr.end(true);
        tool.repaintSurface();
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
        if (d_mgr == null || d_mgr.getCurrentHandle() == null)
            return null;
        Pair<SnapMode, IIsectFilter> info = d_mgr.getCurrentHandle().getPickFilter();
        return info != null ? info : new Pair<>(SnapMode.ANY, null);
    }

    @Override
    public ISnapConstraint getSnapConstraint(CursorTool tool) {
        return d_mgr == null ? null : d_mgr.getManipConstraint();
    }

    @Override
    public boolean cancel(CursorTool tool) {
        if (d_mgr == null || !d_mgr.isManipulating())
            return false;
        d_dragging = false;
        d_mgr.end(false);
        return true;
    }

    @Override
    public boolean isActive(CursorTool tool) {
        return d_dragging;
    }
}
