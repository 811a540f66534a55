// Small replacement of the vendor class thunderheadeng.scene3d.Rectifier, written from its callers.
package thunderheadeng.scene3d;

import javax.vecmath.Point3d;

/** Makes two corners the minimum and maximum corners of the box they span. */
public class Rectifier {
    private Rectifier() {
    }

    public static void rectify(Point3d min, Point3d max) {
        double t;
        if (min.x > max.x) {
            t = min.x;
            min.x = max.x;
            max.x = t;
        }
        if (min.y > max.y) {
            t = min.y;
            min.y = max.y;
            max.y = t;
        }
        if (min.z > max.z) {
            t = min.z;
            min.z = max.z;
            max.z = t;
        }
    }
}
