// Small replacement of the vendor class thunderheadeng.geometry.objs.Quad, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Flat quadrilateral p1, p2, p3, p4 (counter-clockwise about its front). */
public class Quad extends AFace implements IPolygon {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2, p3, p4;

    public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    public Point3d getPoint(int ix) {
        switch (ix) {
        case 0: return p1;
        case 1: return p2;
        case 2: return p3;
        default: return p4;
        }
    }

    @Override public int getNumLoops() { return 1; }
    @Override public int getNumPoints(int loop) { return 4; }
    @Override public Point3d getPoint(int loop, int ix) { return getPoint(ix); }
    @Override public Quad flipOrient() { return new Quad(p4, p3, p2, p1); }

    @Override
    public Quad optimize(IPointOptimizer o) {
        Point3d a = o.getExisting(p1), b = o.getExisting(p2), c = o.getExisting(p3), d = o.getExisting(p4);
        return a == p1 && b == p2 && c == p3 && d == p4 ? this : new Quad(a, b, c, d);
    }

    @Override
    public Quad transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        return new Quad(Util3D.xform(m, p1), Util3D.xform(m, p2), Util3D.xform(m, p3), Util3D.xform(m, p4));
    }
}
