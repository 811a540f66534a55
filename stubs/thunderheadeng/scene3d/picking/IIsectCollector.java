// Small replacement of the vendor class thunderheadeng.scene3d.picking.IIsectCollector, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Receives the hits of a ray pick. */
public interface IIsectCollector {
    /** Called now and then during a long pick; throws to cancel it. */
    default void validate() throws CancellationException {
    }

    void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
            IPrimElements faceElements, IPrimProps faceProps);

    default void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
    }

    default void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
    }
}
