// Small replacement of the vendor class thunderheadeng.geometry.IMutableGeomSrc, written from its callers.
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** An object whose geometry can be read and replaced (by manipulation tools). */
public interface IMutableGeomSrc {
    IGeomNode getGeom();

    void setGeom(IGeomNode geom);

    /** A copy of the object, as manipulation tools need one to work on. */
    Object clone();
}
