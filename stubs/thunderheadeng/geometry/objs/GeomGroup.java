// Small replacement of the vendor class thunderheadeng.geometry.objs.GeomGroup, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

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
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Geometries taken together; their primitives are numbered in child order. */
public class GeomGroup implements IGeom {
    private static final long serialVersionUID = 1L;

    public final List<IGeom> children;

    public GeomGroup(Collection<? extends IGeom> children) {
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    public IGeom optimize(IPointOptimizer pointOptimizer) {
        List<IGeom> r = new ArrayList<>(children.size());
        boolean same = true;
        for (IGeom c : children) {
            IGeom o = c.optimize(pointOptimizer);
            same &= o == c;
            r.add(o);
        }
        return same ? this : new GeomGroup(r);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (IGeom c : children) c.getBoundingBox(aabb);
        return aabb;
    }

    @Override
    public IDOF getDOF() {
        List<IDOF> d = new ArrayList<>();
        for (IGeom c : children) d.add(c.getDOF());
        return d.isEmpty() ? IDOF.FREE : IDOF.group(d);
    }

    @Override
    public IDOF getRetainingDOF() {
        List<IDOF> d = new ArrayList<>();
        for (IGeom c : children) d.add(c.getRetainingDOF());
        return d.isEmpty() ? IDOF.FREE : IDOF.group(d);
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        List<IGeom> r = new ArrayList<>(children.size());
        for (IGeom c : children) r.add(c.transform(ti, options));
        return new GeomGroup(r);
    }

    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }

    @Override
    public boolean isShell() {
        if (children.isEmpty()) return false;
        for (IGeom c : children) if (c.getNumPrims(FACES) > 0 && !c.isShell()) return false;
        return true;
    }

    @Override
    public int getNumPrims(int types) {
        int n = 0;
        for (IGeom c : children) n += c.getNumPrims(types);
        return n;
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset) {
        List<Iterator<Byte>> its = new ArrayList<>();
        int skip = offset;
        for (IGeom c : children) {
            int n = c.getNumPrims(FACES | CURVES | POINTS);
            if (skip >= n) {
                skip -= n;
                continue;
            }
            its.add(c.iteratePrimTypes(skip));
            skip = 0;
        }
        return new FlattenIterator<>(its.iterator());
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        int offset = 0;
        for (IGeom c : children) {
            final int off = offset;
            c.pickPoints(new IIsectCollector() {
                @Override public void validate() { isects.validate(); }

                @Override public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
                        IPrimElements faceElements) {
                    isects.addFace(obj, p, primIx < 0 ? primIx : primIx + off, getPrim, getNormal, faceElements);
                }

                @Override public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
                    isects.addNonFace(obj, p, type, primIx < 0 ? primIx : primIx + off, primElements);
                }
            }, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
            offset += c.getNumPrims(FACES | CURVES | POINTS);
        }
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        int offset = 0;
        for (IGeom c : children) {
            final int off = offset;
            c.pickBox(source, visFaceEdges, filter, region, new AdjustIxBoxCollector(isects, ix -> ix < 0 ? ix : ix + off));
            offset += c.getNumPrims(FACES | CURVES | POINTS);
        }
    }

    @Override public boolean canExplode() { return true; }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        prims.addAll(children);
        return prims;
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
        int offset = 0;
        for (IGeom c : children) {
            final int off = offset;
            c.find(test, (fp, ctmt) -> result.mark(new FoundPrimitive(fp.index < 0 ? fp.index : fp.index + off, fp.prim), ctmt));
            offset += c.getNumPrims(FACES | CURVES | POINTS);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (IGeom c : children) c.getAll(result);
    }
}
