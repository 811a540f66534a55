// Small replacement of the vendor class thunderheadeng.scene3d.geom.IDisplayableGeomSrc, written from its callers.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** An object with geometry that can be displayed. */
public interface IDisplayableGeomSrc {
    IGeomNode getGeom();

    /** The geometry and per-primitive display properties to draw. */
    DisplayGeom getDisplayGeom(IDisplayProps props);

    boolean isVisible();
}
