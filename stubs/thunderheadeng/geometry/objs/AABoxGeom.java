// Small replacement of the vendor class thunderheadeng.geometry.objs.AABoxGeom, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Solid axis aligned box from min to max: its six faces, facing out. */
public class AABoxGeom extends GeomGroup {
    private static final long serialVersionUID = 1L;

    public final Point3d min, max;

    public AABoxGeom(AABox box) {
        this(box.getMin(), box.getMax());
    }

    public AABoxGeom(Point3d min, Point3d max) {
        super(faces(min, max));
        this.min = min;
        this.max = max;
    }

    /** A box with its faces listed in the given order (digits of faceSwizzle pick faces: 0 bottom, 1 top, 2 y min,
     *  3 x max, 4 y max, 5 x min) and facing in when cw. */
    public AABoxGeom(Point3d min, Point3d max, int faceSwizzle, boolean cw) {
        super(faces(min, max, faceSwizzle, cw));
        this.min = min;
        this.max = max;
    }

    private static List<IGeom> faces(Point3d min, Point3d max, int swizzle, boolean cw) {
        List<IGeom> all = faces(min, max), r = new ArrayList<>(6);
        List<Integer> order = new ArrayList<>();
        for (int s = swizzle; s > 0 && order.size() < 6; s /= 10) if (s % 10 < 6 && !order.contains(s % 10)) order.add(0, s % 10);
        for (int m = 0; m < 6; m++) if (!order.contains(m)) order.add(m);
        for (int m : order) r.add(cw ? ((Quad) all.get(m)).flipOrient() : all.get(m));
        return r;
    }

    private static List<IGeom> faces(Point3d min, Point3d max) {
        List<IGeom> r = new ArrayList<>(6);
        for (Point3d[] f : new AABox(min, max).getFaces()) r.add(new Quad(f[0], f[1], f[2], f[3]));
        return r;
    }

    @Override public boolean isShell() { return true; }
    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return true; }
    @Override public AABox getBoundingBox(AABox aabb) { return aabb.add(min).add(max); }
    @Override public AABoxGeom optimize(IPointOptimizer o) { return this; }

    /** A box again when the transform keeps axes aligned (translation and scale), else the moved faces. */
    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        boolean aligned = m.m01 == 0 && m.m02 == 0 && m.m10 == 0 && m.m12 == 0 && m.m20 == 0 && m.m21 == 0;
        if (aligned) return new AABoxGeom(new AABox(Util3D.xform(m, min), Util3D.xform(m, max)));
        return super.transform(ti, options);
    }
}
