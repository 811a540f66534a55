// Small replacement of the vendor class thunderheadeng.geometry.AABoxTest, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for boxes meeting a box, within a tolerance. */
public class AABoxTest implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    public final AABox box;
    public final double eps;

    public AABoxTest(AABox box, double eps) {
        this.box = box;
        this.eps = eps;
    }

    @Override
    public Containment test(AABox bounds) {
        return box.test(bounds, eps);
    }
}
