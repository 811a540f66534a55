// Small replacement of the vendor class thunderheadeng.geometry.objs.Mesh, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Indexed primitives sharing vertices: primtype 1 line segments (2 indices each), 2 triangles (3), 3 quads (4). */
public class Mesh implements IGeom {
    private static final long serialVersionUID = 1L;

    public final Point3d[] vertices;
    public final int[] indices;
    public final byte primtype;

    public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
        this.vertices = vertices;
        this.indices = indices;
        this.primtype = primtype;
    }

    public int getNumVertsPerPrim() {
        return primtype + 1;
    }

    private int count() {
        return indices.length / getNumVertsPerPrim();
    }

    private int typeBit() {
        return primtype == 1 ? CURVES : FACES;
    }

    /** Primitive m as its own geometry. */
    public IPrimitive getPrim(int m) {
        int v = getNumVertsPerPrim(), b = m * v;
        switch (primtype) {
        case 1: return new LineSeg(vertices[indices[b]], vertices[indices[b + 1]]);
        case 2: return new Triangle(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]]);
        default: return new Quad(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]], vertices[indices[b + 3]]);
        }
    }

    /** The same mesh with every face's points run the other way. */
    public Mesh flipped() {
        int v = getNumVertsPerPrim();
        int[] r = new int[indices.length];
        for (int b = 0; b + v <= indices.length; b += v) for (int k = 0; k < v; k++) r[b + k] = indices[b + v - 1 - k];
        return new Mesh(vertices, r, primtype);
    }

    /** The mesh without degenerate primitives (repeated vertices or, for faces, no area). */
    public Mesh fix() {
        int v = getNumVertsPerPrim();
        List<Integer> keep = new ArrayList<>();
        for (int b = 0; b + v <= indices.length; b += v) {
            boolean ok = true;
            for (int i = 0; i < v && ok; i++)
                for (int j = i + 1; j < v && ok; j++) ok = !vertices[indices[b + i]].equals(vertices[indices[b + j]]);
            if (ok && primtype != 1) {
                Point3d a = vertices[indices[b]], c = vertices[indices[b + 1]], d = vertices[indices[b + 2]];
                ok = Util3D.cross(Util3D.vector(a, c), Util3D.vector(a, d)).lengthSquared() > 0;
            }
            if (ok) for (int k = 0; k < v; k++) keep.add(indices[b + k]);
        }
        if (keep.size() == indices.length) return this;
        return new Mesh(vertices, keep.stream().mapToInt(Integer::intValue).toArray(), primtype);
    }

    @Override
    public Mesh optimize(IPointOptimizer o) {
        Point3d[] r = new Point3d[vertices.length];
        boolean same = true;
        for (int m = 0; m < r.length; m++) {
            r[m] = o.getExisting(vertices[m]);
            same &= r[m] == vertices[m];
        }
        return same ? this : new Mesh(r, indices, primtype);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (int i : indices) aabb.add(vertices[i]);
        return aabb;
    }

    @Override public IDOF getDOF() { return IDOF.FREE; }
    @Override public IDOF getRetainingDOF() { return IDOF.FREE; }

    @Override
    public Mesh transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        Point3d[] r = new Point3d[vertices.length];
        for (int k = 0; k < r.length; k++) r[k] = Util3D.xform(m, vertices[k]);
        return new Mesh(r, indices, primtype);
    }

    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
    @Override public boolean isShell() { return false; }
    @Override public int getNumPrims(int types) { return (types & typeBit()) != 0 ? count() : 0; }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset) {
        return Collections.nCopies(Math.max(0, count() - offset), (byte) typeBit()).iterator();
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        for (int m = 0; m < count(); m++) {
            IPrimitive p = getPrim(m);
            // primitives whose bounds the ray's test rejects cannot be hit
            if (tester != null && tester.test(p.getBoundingBox(new AABox())) == thunderheadeng.geometry.search.Containment.OUTSIDE)
                continue;
            final int ix = m;
            p.pickPoints(new AdjustIx(isects, ix), filter, source, creases, rayBegin, rayDirN, maxDist, tester);
        }
    }

    /** Passes ray hits on with the primitive's index in the mesh. */
    private static final class AdjustIx implements IIsectCollector {
        private final IIsectCollector base;
        private final int ix;

        AdjustIx(IIsectCollector base, int ix) {
            this.base = base;
            this.ix = ix;
        }

        @Override public void validate() { base.validate(); }

        @Override public void addFace(Object obj, Point3d p, int primIx, java.util.function.Supplier<IFace> getPrim,
                java.util.function.Supplier<Vector3d> getNormal, thunderheadeng.geometry.objs.elem.IPrimElements faceElements) {
            base.addFace(obj, p, ix, getPrim, getNormal, faceElements);
        }

        @Override public void addNonFace(Object obj, Point3d p, thunderheadeng.scene3d.picking.GeomType type, int primIx,
                thunderheadeng.geometry.objs.elem.IPrimElements primElements) {
            base.addNonFace(obj, p, type, ix, primElements);
        }
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        for (int m = 0; m < count(); m++) {
            final int ix = m;
            getPrim(m).pickBox(source, visFaceEdges, filter, region, new AdjustIxBoxCollector(isects, i -> ix));
        }
    }

    @Override public boolean canExplode() { return true; }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        for (int m = 0; m < count(); m++) prims.add(getPrim(m));
        return prims;
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
        for (int m = 0; m < count(); m++) {
            IPrimitive p = getPrim(m);
            thunderheadeng.geometry.search.Containment c = test.test(p.getBoundingBox(new AABox()));
            if (c != thunderheadeng.geometry.search.Containment.OUTSIDE) result.mark(new FoundPrimitive(m, p), c);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (int m = 0; m < count(); m++) result.mark(getPrim(m), thunderheadeng.geometry.search.Containment.INSIDE);
    }
}
