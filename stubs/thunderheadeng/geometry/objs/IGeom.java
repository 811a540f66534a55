// Small replacement of the vendor class thunderheadeng.geometry.objs.IGeom, written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Geometry: primitives (faces, curves, points) or groups of them. Primitive type bits: 1 faces,
 * 2 curves, 4 points.
 */
public interface IGeom extends Serializable {
    /** Element values of a primitive with none of its own. */
    IPrimElements NO_ELEMENTS = IPrimElements.NONE;

    int FACES = 1, CURVES = 2, POINTS = 4;

    /** A primitive found by a search, with its index in the searched geometry. */
    class FoundPrimitive {
        public final int index;
        public final IPrimitive prim;

        public FoundPrimitive(int index, IPrimitive prim) {
            this.index = index;
            this.prim = prim;
        }
    }

    /** The geometry with equal points shared through the optimizer. */
    IGeom optimize(IPointOptimizer pointOptimizer);

    /** Adds this geometry's bounds to aabb and returns it. */
    AABox getBoundingBox(AABox aabb);

    /** Transforms the geometry accepts. */
    IDOF getDOF();

    /** Transforms the geometry can take without being regenerated. */
    IDOF getRetainingDOF();

    IGeom transform(TransformInfo ti, int options);

    boolean isAxisAlignedBlock(TransformInfo parentXform);

    /** True when inside and outside have a meaning (a closed shell). */
    boolean isShell();

    /** Number of primitives of the types (bits 1 faces, 2 curves, 4 points). */
    int getNumPrims(int types);

    /** Types (1, 2 or 4) of the primitives from offset on, in order. */
    Iterator<Byte> iteratePrimTypes(int offset);

    void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester);

    void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking;

    boolean canExplode();

    /** Adds the geometry's parts to prims and returns it. */
    Collection<IGeom> explode(Collection<IGeom> prims);

    /** Marks the primitives whose bounds the test does not reject. */
    void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

    /** Marks every primitive. */
    void getAll(IResult<? super IPrimitive> result);
}
