// Small replacement of the vendor class thunderheadeng.scene3d.geom.PlanarCoordMapper, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Texture coordinates by planar projection: each vertex is projected on the coordinate plane most
 * facing the triangle, measured from the texture origin and divided by the material's size.
 */
public class PlanarCoordMapper implements IElemSource<Point2d> {
    private static final long serialVersionUID = 1L;

    private final Function<IMaterial, Point2d> d_matSize;
    private final Point3d d_origin;

    public PlanarCoordMapper(Function<IMaterial, Point2d> matSize, Point3d texOrigin) {
        d_matSize = matSize;
        d_origin = new Point3d(texOrigin);
    }

    /** Passes the texture coordinates of the triangle's vertices to out, in the given winding. */
    public <T> void generate(Class<T> type, Triangle tri, Elements.Orient orient, IPrimProps props,
            Consumer<? super T> out) {
        Point3d[] pts = orient == Elements.Orient.CCW ? new Point3d[] { tri.p1, tri.p2, tri.p3 }
                : new Point3d[] { tri.p1, tri.p3, tri.p2 };
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
        e1.sub(tri.p2, tri.p1);
        e2.sub(tri.p3, tri.p1);
        n.cross(e1, e2);
        Point2d size = props.getMaterial() == null ? new Point2d(1, 1) : d_matSize.apply(props.getMaterial());
        for (Point3d p : pts)
            out.accept(type.cast(map(p, n, size)));
    }

    /** One rule for all primitives. */
    @Override
    public int getNumPrims() {
        return -1;
    }

    /** The coordinates depend on the face they are projected from: see generate and map. */
    @Override
    public Point2d get(int prim, int vert) {
        throw new UnsupportedOperationException("planar texture coordinates are generated per face");
    }

    /** Texture coordinates of one point on a face with normal n. */
    public Point2d map(Point3d p, Vector3d n, Point2d size) {
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        double u, v;
        if (az >= ax && az >= ay) {
            u = p.x - d_origin.x;
            v = p.y - d_origin.y;
        } else if (ax >= ay) {
            u = p.y - d_origin.y;
            v = p.z - d_origin.z;
        } else {
            u = p.x - d_origin.x;
            v = p.z - d_origin.z;
        }
        return new Point2d(u / (size.x == 0 ? 1 : size.x), v / (size.y == 0 ? 1 : size.y));
    }
}
