// Small replacement of the vendor class thunderheadeng.geometry.objs.IPointOptimizer, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Shares equal points: returns the instance already seen for a point, or keeps the given one. */
public interface IPointOptimizer {
    Point3d getExisting(Point3d p);
}
