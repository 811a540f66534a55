// Small replacement of the vendor class thunderheadeng.geometry.RayAABoxTest, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for boxes the ray begin + t*dir (0 <= t <= maxT) passes through, within eps. */
public class RayAABoxTest implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d begin;
    public final Vector3d dir;
    public final double maxT, eps;

    public RayAABoxTest(Point3d begin, Vector3d dir, double maxT, double eps) {
        this.begin = begin;
        this.dir = dir;
        this.maxT = maxT;
        this.eps = eps;
    }

    @Override
    public Containment test(AABox b) {
        if (!b.isValid()) return Containment.OUTSIDE;
        double[] t = Inter3D.lineAABoxIsect(begin, dir, b.getMin(), b.getMax(), eps);
        if (t == null || t[1] < -eps || t[0] > maxT + eps) return Containment.OUTSIDE;
        return Containment.INTERSECTS;
    }
}
