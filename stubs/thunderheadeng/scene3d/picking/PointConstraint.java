// Small replacement of the vendor class thunderheadeng.scene3d.picking.PointConstraint, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/** Keeps points at one location. */
public class PointConstraint implements ISnapConstraint {
    public final Point3d point;

    public PointConstraint(Point3d point) {
        this.point = new Point3d(point);
    }

    private Collection<IsectInfo> info() {
        return Collections.singletonList(new IsectInfo(GeomType.VERTEX, this, new Point3d(point), null, null,
                IPrimElements.NONE, IPrimProps.DEF, null));
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {
        return new Pair<>(new Point3d(point), info());
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        return info();
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        Point3d p = new Point3d(point);
        xform.transform(p);
        return new PointConstraint(p);
    }
}
