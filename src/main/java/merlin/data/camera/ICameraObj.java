package merlin.data.camera;

import merlin.data.ICompElement;
import merlin.geom.IMerlinGeomSrc;

/** An object of the views list: a view (camera) or a tour; the model view shows them. */
public interface ICameraObj extends ICompElement, IMerlinGeomSrc {
}
