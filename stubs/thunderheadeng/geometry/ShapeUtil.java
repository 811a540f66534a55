// Small replacement of the vendor class thunderheadeng.geometry.ShapeUtil, written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** Helpers between java.awt shapes and the geometry classes. */
public final class ShapeUtil {
    private ShapeUtil() {}

    /** Circle of the radius about the origin. */
    public static Ellipse2D.Double newCircle(double r) {
        return new Ellipse2D.Double(-r, -r, 2 * r, 2 * r);
    }

    /** Open arc about (cx, cy) from angle start through extent (radians), counter-clockwise when ccw. */
    public static Arc2D.Double newCircularArc(double cx, double cy, double r, double start, double extent, boolean ccw) {
        // Arc2D angles are in degrees and run counter-clockwise in a y-up frame when negated for y-down screens;
        // our frame is y-up, so a counter-clockwise arc has a negative Arc2D extent.
        double s = -Math.toDegrees(start), e = -Math.toDegrees(extent);
        if (!ccw) e = -e;
        return new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, s, e, Arc2D.OPEN);
    }

    /** p moved by the inverse of the transform. */
    public static Point3d invXform(Matrix4d xform, Point3d p) {
        Matrix4d inv = new Matrix4d(xform);
        inv.invert();
        return Util3D.xform(inv, p);
    }

    /** Appends the curves, in order, as one closed sub path (curves sampled when not straight). */
    public static void appendAsSubPath(Path2D.Double path, List<? extends IParametric2D> curves) {
        boolean first = true;
        for (IParametric2D c : curves) {
            int n = c.isLinear() ? 1 : 16;
            for (int m = 0; m <= n; m++) {
                if (m == 0 && !first) continue;
                Point2d p = c.get((double) m / n);
                if (first) {
                    path.moveTo(p.x, p.y);
                    first = false;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
        }
        if (!first) path.closePath();
    }
}
