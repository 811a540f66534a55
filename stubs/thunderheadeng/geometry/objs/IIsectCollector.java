// Small replacement of the vendor class thunderheadeng.geometry.objs.IIsectCollector, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.picking.GeomType;

/** Receives the hits of a ray against geometry. */
public interface IIsectCollector {
    /** Called now and then during a long pick; throws to cancel it. */
    default void validate() throws CancellationException {}

    void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements);

    void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements);
}
