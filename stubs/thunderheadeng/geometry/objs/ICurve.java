// Small replacement of the vendor class thunderheadeng.geometry.objs.ICurve, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve primitive, parameter 0 at its start and 1 at its end. */
public interface ICurve extends IPrimitive {
    /** Direction of travel along a curve. */
    enum Orient { POSITIVE, NEGATIVE }

    Point3d evaluate(double t);

    /** Tangent at t in the direction of travel, normalized when asked. */
    Vector3d getTangent(double t, Orient orient, boolean normalize);

    /** Straight segments within error of the curve, as a line mesh. */
    Mesh getSegments(double error);

    /** Nearest point of the curve to p. */
    Point3d project(Point3d p, double tol);

    @Override
    default int getPrimType() {
        return CURVES;
    }
}
