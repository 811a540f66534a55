// Small replacement of the vendor class thunderheadeng.scene3d.picking.IBoxCollector, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/** Receives the primitives found inside a pick region. */
public interface IBoxCollector {
    void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
            IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking;

    default void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking {
    }
}
