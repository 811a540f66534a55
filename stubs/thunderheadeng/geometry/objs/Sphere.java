// Small replacement of the vendor class thunderheadeng.geometry.objs.Sphere, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/** Sphere surface about center. */
public class Sphere extends APrimitive {
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    public final double radius;

    public Sphere(Point3d center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    @Override public int getPrimType() { return FACES; }
    @Override public boolean isShell() { return true; }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(new Point3d(center.x - radius, center.y - radius, center.z - radius))
                .add(new Point3d(center.x + radius, center.y + radius, center.z + radius));
    }

    @Override
    public Sphere transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        return new Sphere(Util3D.xform(m, center), Util3D.xform(m, new Vector3d(radius, 0, 0)).length());
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) return;
        Vector3d f = Util3D.vector(center, rayBegin);
        double b = f.dot(rayDirN), c = f.dot(f) - radius * radius, disc = b * b - c;
        if (disc < 0) return;
        double t = -b - Math.sqrt(disc);
        if (t < 0) t = -b + Math.sqrt(disc);
        if (t < 0 || t > maxDist) return;
        Point3d p = Util3D.linePoint(rayBegin, rayDirN, t);
        Vector3d n = Util3D.vectorN(center, p);
        isects.addFace(source, p, 0, null, () -> n, NO_ELEMENTS);
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) return;
        if (region.test(getBoundingBox(new AABox())) == Containment.OUTSIDE) return;
        Vector3d n = new Vector3d(0, 0, 1);
        Point3d p = new Point3d(center.x, center.y, center.z + radius);
        isects.addFace(source, 0, () -> new Pair<>(p, n), NO_ELEMENTS);
    }
}
