// Small replacement of the vendor class thunderheadeng.geometry.objs.IPlanarFace, written from its callers.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.Plane3d;

/** A flat face. */
public interface IPlanarFace extends IFace {
    /** Its plane, facing where the boundary runs counter-clockwise (clockwise when ccw is false). */
    Plane3d getPlane(boolean ccw);

    /** The face as a polygon within error. */
    IPolygon toPoly(double error);
}
