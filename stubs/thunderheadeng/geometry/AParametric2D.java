// Small replacement of the vendor class thunderheadeng.geometry.AParametric2D, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** Base of 2D curves: tangents by central differences, not linear unless told. */
public abstract class AParametric2D implements IParametric2D {
    private static final long serialVersionUID = 1L;

    @Override
    public Vector2d getTangent(double t) {
        double h = 1e-6;
        Point2d a = get(t - h), b = get(t + h);
        return new Vector2d((b.x - a.x) / (2 * h), (b.y - a.y) / (2 * h));
    }

    @Override
    public boolean isLinear() {
        return false;
    }
}
