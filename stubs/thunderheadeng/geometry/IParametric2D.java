// Small replacement of the vendor class thunderheadeng.geometry.IParametric2D, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point2d;

/** A 2D curve p(t), t running from 0 (start) to 1 (end). */
public interface IParametric2D extends Serializable {
    Point2d get(double t);

    boolean isLinear();
}
