// Small replacement of the vendor class thunderheadeng.geometry.objs.IBoxCollector, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.util.Pair;

/** Receives the primitives of a geometry found inside a region. */
public interface IBoxCollector {
    void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements faceElements)
            throws CancelObjectPicking;

    void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking;
}
