// Small replacement of the vendor class thunderheadeng.geometry.manip.IHandle, written from its callers.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A grip on a geometry that the user drags: begin, then modify for each new location, then end. */
public interface IHandle {
    /** The geometry drawn for the handle. */
    IGeomNode getGeom();

    /** Snap mode and pick filter while dragging; null for the defaults. */
    Pair<SnapMode, IIsectFilter> getPickFilter();

    /** Constraint on the handle's locations; null for none. */
    ISnapConstraint getConstraint(Point3d handleLoc);

    void begin(Point3d handleLoc, ISnapConstraint constraint);

    /** The geometry with the handle moved to newLoc. */
    Object modify(Point3d newLoc) throws ManipException;

    /** The final geometry. */
    Object end();
}
