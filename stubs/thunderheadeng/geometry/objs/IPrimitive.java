// Small replacement of the vendor class thunderheadeng.geometry.objs.IPrimitive, written from its callers.
package thunderheadeng.geometry.objs;

/** A single geometric primitive. */
public interface IPrimitive extends IGeom {
    /** Its type bit: 1 face, 2 curve, 4 point. */
    int getPrimType();
}
