// Small replacement of the vendor class thunderheadeng.geometry.LineSeg2D, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/** Straight 2D segment from p1 (t=0) to p2 (t=1). */
public class LineSeg2D extends AParametric2D {
    private static final long serialVersionUID = 1L;

    public final Point2d p1, p2;

    public LineSeg2D(Point2d p1, Point2d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override public Point2d get(double t) { return Util2D.linePoint(p1, p2, t); }
    @Override public boolean isLinear() { return true; }
}
