// Small replacement of the vendor class thunderheadeng.geometry.BoundingSphere, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Sphere, usable as a search test for boxes. */
public class BoundingSphere implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    public final double radius;

    public BoundingSphere(Point3d center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public AABox toAABox() {
        return new AABox(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius,
                center.z + radius);
    }

    @Override
    public Containment test(AABox b) {
        if (!b.isValid()) return Containment.OUTSIDE;
        return Inter3D.testSphereAABB(center, radius, b.getMin(), b.getMax());
    }
}
