// Small replacement of the vendor class thunderheadeng.geometry.objs.EmptyGeom, written from its callers.
package thunderheadeng.geometry.objs;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Geometry with nothing in it. */
public final class EmptyGeom implements IGeom {
    private static final long serialVersionUID = 1L;

    public static final EmptyGeom INSTANCE = new EmptyGeom();

    private EmptyGeom() {}

    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override public IGeom optimize(IPointOptimizer pointOptimizer) { return this; }
    @Override public AABox getBoundingBox(AABox aabb) { return aabb; }
    @Override public IDOF getDOF() { return IDOF.FREE; }
    @Override public IDOF getRetainingDOF() { return IDOF.FREE; }
    @Override public IGeom transform(TransformInfo ti, int options) { return this; }
    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
    @Override public boolean isShell() { return false; }
    @Override public int getNumPrims(int types) { return 0; }
    @Override public Iterator<Byte> iteratePrimTypes(int offset) { return Collections.emptyIterator(); }
    @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {}
    @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
            IBoxCollector isects) {}
    @Override public boolean canExplode() { return false; }
    @Override public Collection<IGeom> explode(Collection<IGeom> prims) { return prims; }
    @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {}
    @Override public void getAll(IResult<? super IPrimitive> result) {}
}
