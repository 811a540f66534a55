// Small replacement of the vendor class thunderheadeng.geometry.objs.IFace, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/** A face primitive. */
public interface IFace extends IPrimitive, GeomConstants {
    /** Nearest point of the face's surface to p (null when not known). */
    Point3d project(Point3d p);

    /** The face turned over. */
    IFace flipOrient();

    /** Adds the boundary curves. */
    void getBoundary(List<ICurve> boundary);

    @Override
    IFace optimize(IPointOptimizer pointOptimizer);

    @Override
    IFace transform(TransformInfo ti, int options);

    /** Triangles within errorTol, and whether they run counter-clockwise about the requested side. */
    Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw);

    /** Counter-clockwise triangles within errorTol. */
    default Mesh triangulate(double errorTol) {
        Pair<Mesh, Boolean> r = triangulate(errorTol, true);
        return r.v2 ? r.v1 : r.v1.flipped();
    }

    PointClassify classify(Point3d p, double tol);

    @Override
    default int getPrimType() {
        return FACES;
    }
}
