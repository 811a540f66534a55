package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.util.QuadConsumer;

/**
 * Tool function for creating a point in a room. Point also has a room normal.
 */
public class RoomLocFunc<T extends CursorTool> extends AToolFunction<T> {

    /**
     * Set once a room snap supplies a location; cleared after creation so each item needs a fresh
     * room pick.
     */
    private boolean d_p0Set = false;
    private final Function<T, Plane3d> d_getP0Plane;
    private final QuadConsumer<T, IEgressOccupiable, Vector3d, Point3d> d_setLoc;
    private final BiConsumer<T, Component> d_createIfValid;
    private final BiConsumer<T, Point3d> d_updateDrag;

    /**
     * Create tool to simply select a point and normal.
     * No drag events.
     * 
     * @param d_setLoc Function to take the room snap. Parameters = Tool, room, room normal, isect point.
     * @param createIfValid Create the item if possible.
     */
    public RoomLocFunc(QuadConsumer<T, IEgressOccupiable, Vector3d, Point3d> d_setLoc, BiConsumer<T, Component> createIfValid) {

        this(d_setLoc, null, null, createIfValid);
    }

    /**
     * Creates a tool with more options. Tool select a point and normal, and optionally, 
     * an orientation consistent with its normal.
     * 
     * @param d_setLoc Function to take the room snap. Parameters = Tool, room, room normal, isect point.
     * @param getP0Plane Planar constraint applied based on a tool. 
     * @param d_updateDrag Called with the snapped location while dragging.
     * @param createIfValid Create the item if possible.
     */
    public RoomLocFunc(QuadConsumer<T, IEgressOccupiable, Vector3d, Point3d> d_setLoc, Function<T, Plane3d> getP0Plane,
            BiConsumer<T, Point3d> d_updateDrag, BiConsumer<T, Component> createIfValid) {
        this.d_getP0Plane = getP0Plane;
        this.d_setLoc = d_setLoc;
        this.d_createIfValid = createIfValid;
        this.d_updateDrag = d_updateDrag;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {

        return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
    }

    @Override
    public Cursor getCursor(T tool) {
        return null;
    }

    private boolean isDragModeEnabled(T tool) {

        // Drag mode needs both the plane and the drag callback; the two-argument constructor
        // leaves both null.
        return (d_getP0Plane != null && d_updateDrag != null);
    }

    private boolean isSettingMeta(T tool) {

        // Orientation is set only after a room point exists and the left drag passes the
        // tolerance, so a small jitter on click does not turn the item.
        return isDragModeEnabled(tool) && d_p0Set
                && tool.isDragging(MouseEvent.BUTTON1) && tool.dragAboveTolerance(0);
    }

    @Override
    public ISnapConstraint getSnapConstraint(T tool) {
        if (!isSettingMeta(tool)) {
            // Outside orientation dragging, snaps go to occupiable room surfaces with no fallback
            // constraint.
            return new RoomSnapConstraint(MerlinApp.getAppData(), null);
        }

        Plane3d plane = d_getP0Plane.apply(tool);
        return new PlanarConstraint(plane);
    }

    private void updateLocation(T tool) {

        final IsectInfo snap = tool.getP1().getFinalSnap();
        if (snap != null) {
            assert (snap.obj instanceof IEgressOccupiable);
            // Only room snaps with a face normal set the location and mark the point as set.
            if (snap.obj instanceof IEgressOccupiable && snap.getFaceNormal != null) {
                d_setLoc.accept(tool, (IEgressOccupiable) snap.obj,
                        (Vector3d) snap.getFaceNormal.get(), snap.isectPoint);
                d_p0Set = true;
                return;
            }
        }
        
        // Without a room snap the location follows the reference snap with a +Z normal, and the
        // point is not marked as set.
        d_setLoc.accept(tool, null, GeomConstants.VEC3D_ZPOS, tool.getP1().referenceSnap);
    }
    
    @Override
    public void mouseMoved(T tool, MouseEvent e) {

        updateLocation(tool);
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {

        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        updateLocation(tool);
    }

    @Override
    public void mouseReleased(T tool, MouseEvent e) {

        // Right release cancels the tool even mid-placement.
        if (e.getButton() == MouseEvent.BUTTON3) {

            tool.cancel();
            return;
        }

        // Only create once a room location has been set.
        if (d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
            
            d_createIfValid.accept(tool, e.getComponent());
            // Reset after the create attempt whether or not the item was valid.
            d_p0Set = false;
        }
    }

    @Override
    public void mouseDragged(T tool, MouseEvent e) {

        if (!isSettingMeta(tool)) {
            
            // Without drag mode a drag just moves the location; with drag mode but below tolerance
            // nothing changes.
            if (!isDragModeEnabled(tool)) {

                updateLocation(tool);
            }
            return;
        }

        final Point3d p1 = tool.getP1().getFinalSnapLocation();
        if (p1 != null) {

            d_updateDrag.accept(tool, p1);
        }
    }
    
}
