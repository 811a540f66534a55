// Small replacement of the vendor class thunderheadeng.geometry.LineSegRTreeTest, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for boxes the segment p1-p2 passes through. */
public class LineSegRTreeTest implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2;
    public final double eps;

    public LineSegRTreeTest(Point3d p1, Point3d p2) {
        this(p1, p2, 1e-6);
    }

    public LineSegRTreeTest(Point3d p1, Point3d p2, double eps) {
        this.p1 = p1;
        this.p2 = p2;
        this.eps = eps;
    }

    @Override
    public Containment test(AABox b) {
        if (!b.isValid()) return Containment.OUTSIDE;
        double[] t = Inter3D.lineAABoxIsect(p1, Util3D.vector(p1, p2), b.getMin(), b.getMax(), eps);
        if (t == null || t[1] < 0 || t[0] > 1) return Containment.OUTSIDE;
        return Containment.INTERSECTS;
    }
}
