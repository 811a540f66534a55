// Small replacement of the vendor class thunderheadeng.scene3d.geom.IDisplayableGeomSrc, written from its callers.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

/** An object with geometry that can be displayed. */
public interface IDisplayableGeomSrc {
    /** The geometry and per-primitive display properties to draw. */
    DisplayGeom getDisplayGeom(IDisplayProps props);

    /** The bounds of its geometry. */
    AABox getBounds();

    boolean isVisible();

    /** Shows or hides the object; objects that are always shown keep this default, which does nothing. */
    default void setVisible(boolean visible) {
    }
}
