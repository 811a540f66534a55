// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.BoundsCalculator): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** Bounds of the visible geometry displays of scenes. */
public class BoundsCalculator {
    private final AABox d_bounds = new AABox();

    public void add(ModelScene scene) {
        for (IDisplayable d : scene.getObjects()) {
            if (!(d instanceof GeomDisplay) || !((GeomDisplay) d).isVisible())
                continue;
            IDisplayableGeomSrc src = ((GeomDisplay) d).getSource();
            AABox b = src == null ? null : src.getBounds();
            if (b != null && b.isValid() && !b.isInfinite())
                d_bounds.add(b);
        }
    }

    public AABox getBounds() {
        return new AABox(d_bounds);
    }
}
