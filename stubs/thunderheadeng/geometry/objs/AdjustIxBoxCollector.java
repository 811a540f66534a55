// Small replacement of the vendor class thunderheadeng.geometry.objs.AdjustIxBoxCollector, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.util.Pair;

/** Passes hits on to another collector with their primitive indices changed. */
public class AdjustIxBoxCollector implements IBoxCollector {
    private final IBoxCollector d_base;
    private final IntUnaryOperator d_adjust;

    public AdjustIxBoxCollector(IBoxCollector base, IntUnaryOperator adjust) {
        d_base = base;
        d_adjust = adjust;
    }

    @Override
    public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements faceElements)
            throws CancelObjectPicking {
        d_base.addFace(obj, d_adjust.applyAsInt(primIx), getPointAndNormal, faceElements);
    }

    @Override
    public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking {
        d_base.addNonFace(obj, d_adjust.applyAsInt(primIx), primElements);
    }
}
