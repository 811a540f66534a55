// Small replacement of the vendor class thunderheadeng.geometry.Box3d, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis aligned box as a solid: its faces, and a search test for boxes meeting it. */
public class Box3d implements ITest<AABox>, Serializable {
    private static final long serialVersionUID = 1L;

    public final AABox box;

    public Box3d(AABox box) {
        this.box = new AABox(box);
    }

    public Box3d(Point3d... points) {
        this.box = new AABox(points);
    }

    /** The 6 faces, counter-clockwise seen from outside. */
    public Point3d[][] getFaces() {
        return box.getFaces();
    }

    @Override
    public Containment test(AABox b) {
        return box.test(b);
    }
}
