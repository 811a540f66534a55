// Small replacement of the vendor class thunderheadeng.scene3d.picking.IPickSession, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** One picking pass over an application's objects, between begin() and end(). */
public interface IPickSession {
    boolean isActive();

    void begin();

    void end();

    /** Pick priority of two objects hit at the same distance: negative when o1 comes first. */
    int compare(Object o1, Object o2);

    IPickConfig[] getPickConfigs();

    boolean isVisible(IPickConfig config, Object o);

    boolean isWireframe(IPickConfig config, Object o);

    boolean isOcclusionTarget(Object o, boolean occludeGuides);

    boolean isOcclusionSource(Object o);

    void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester);

    void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region);

    /**
     * Adds the snap candidates that are not part of the model: none while a handle is being
     * manipulated; otherwise the guides of the current angle-snap basis, when the tool has one.
     */
    static void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result, Camera camera,
            boolean manipulating, Supplier<Matrix4d> getAngledSnapBasis) {
        if (manipulating || getAngledSnapBasis == null)
            return;
        Matrix4d basis = getAngledSnapBasis.get();
        if (basis != null)
            result.mark(new AngleGuides(basis), thunderheadeng.geometry.search.Containment.INTERSECTS);
    }
}
