// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.GeomDisplay): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** The display of a geometry source: holds the source and its display state. */
public class GeomDisplay implements IDisplayable, IRenderable, ISceneObject {
    private final INativeDisplayProps d_props;
    private IDisplayableGeomSrc d_source;
    private IPrimTransformAnim d_anim;
    private boolean d_visible = true;
    private boolean d_selected;
    private DisplayGeom d_geom;

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source) {
        this(props, source, null);
    }

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source, IPrimTransformAnim anim) {
        d_props = props;
        d_source = source;
        d_anim = anim;
    }

    public IDisplayableGeomSrc getSource() {
        return d_source;
    }

    public void setSource(IDisplayableGeomSrc source) {
        d_source = source;
        d_geom = null;
    }

    /** Marks the source's geometry as changed. */
    public void update() {
        d_geom = null;
    }

    public boolean isVisible() {
        return d_visible;
    }

    public void setVisible(boolean visible) {
        d_visible = visible;
    }

    public boolean isSelected() {
        return d_selected;
    }

    public void setSelected(boolean selected) {
        d_selected = selected;
    }

    public void setTransformAnim(IPrimTransformAnim anim) {
        d_anim = anim;
    }
}
