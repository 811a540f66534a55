// Small replacement of the vendor class thunderheadeng.scene3d.picking.PlanarConstraint, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/** Keeps points on a plane. */
public class PlanarConstraint implements ISnapConstraint {
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        this.plane = plane;
    }

    private IsectInfo info(Point3d p) {
        Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
        n.normalize();
        return new IsectInfo(GeomType.INFINITE, this, p, null, () -> n, IPrimElements.NONE, IPrimProps.DEF, null);
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {
        Point3d p = PickUtil.isectPlane(plane, rayBegin, rayDir, false);
        return p == null ? null : new Pair<>(p, Collections.singletonList(info(p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        return Collections.singletonList(info(PickUtil.projectOnPlane(plane, p)));
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
        Point3d p = PickUtil.projectOnPlane(plane, new Point3d());
        xform.transform(p);
        Matrix4d nx = new Matrix4d(xform);
        nx.invert();
        nx.transpose();
        nx.transform(n);
        return new PlanarConstraint(new Plane3d(n, p));
    }
}
