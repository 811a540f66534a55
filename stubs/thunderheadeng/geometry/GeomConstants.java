// Small replacement of the vendor class thunderheadeng.geometry.GeomConstants, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared constant points, directions and matrices (callers must not modify them), and the
 *  classification of a point against a region. */
public interface GeomConstants {
    Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
    Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
    Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
    Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
    Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
    Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
    Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
    Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

    /** Where a point lies against a region; positive for inside or on its boundary. */
    enum PointClassify {
        INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);

        public final boolean positive;

        PointClassify(boolean positive) { this.positive = positive; }
    }
}
