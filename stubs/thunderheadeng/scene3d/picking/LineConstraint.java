// Small replacement of the vendor class thunderheadeng.scene3d.picking.LineConstraint, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/** Keeps points on the line through a point along a direction. */
public class LineConstraint implements ISnapConstraint {
    public final Point3d point;
    public final Vector3d dir;

    public LineConstraint(Point3d point, Vector3d dir) {
        this.point = new Point3d(point);
        this.dir = new Vector3d(dir);
    }

    private IsectInfo info(Point3d p) {
        return new IsectInfo(GeomType.INFINITE, this, p, null, null, IPrimElements.NONE, IPrimProps.DEF, null);
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {
        Point3d[] pq = PickUtil.closestPoints(rayBegin, rayDir, point, dir);
        if (pq == null)
            return null;
        return new Pair<>(pq[1], Collections.singletonList(info(pq[1])));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        return Collections.singletonList(info(PickUtil.projectOnLine(point, dir, p)));
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        Point3d p = new Point3d(point);
        Vector3d d = new Vector3d(dir);
        xform.transform(p);
        xform.transform(d);
        return new LineConstraint(p, d);
    }
}
