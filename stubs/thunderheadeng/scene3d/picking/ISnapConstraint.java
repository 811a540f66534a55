// Small replacement of the vendor class thunderheadeng.scene3d.picking.ISnapConstraint, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Limits where a dragged or drawn point may go (a plane, a line, a point...). */
public interface ISnapConstraint {
    /** The point where the ray meets the constraint and the hits there; null when it misses. */
    Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir);

    /** The point moved onto the constraint. */
    Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p);

    /** Snaps moved onto the constraint, along projectionDir when given. */
    default Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps,
            Vector3d projectionDir) {
        if (snaps.isEmpty())
            return snaps;
        Point3d p = snaps.iterator().next().isectPoint;
        if (projectionDir != null) {
            Pair<Point3d, Collection<IsectInfo>> r = snapRay(validateProgress, p, projectionDir);
            if (r == null) {
                Vector3d back = new Vector3d(projectionDir);
                back.negate();
                r = snapRay(validateProgress, p, back);
            }
            if (r != null)
                return r.v2;
        }
        return snapPoint(validateProgress, p);
    }

    ISnapConstraint transform(Matrix4d xform);
}
