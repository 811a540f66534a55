// Small replacement of the vendor class thunderheadeng.geometry.objs.Triangle, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Triangle p1, p2, p3 (counter-clockwise about its front). */
public class Triangle extends AFace implements IPolygon {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2, p3;

    public Triangle(Point3d p1, Point3d p2, Point3d p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public Point3d getPoint(int ix) {
        return ix == 0 ? p1 : (ix == 1 ? p2 : p3);
    }

    @Override public int getNumLoops() { return 1; }
    @Override public int getNumPoints(int loop) { return 3; }
    @Override public Point3d getPoint(int loop, int ix) { return getPoint(ix); }
    @Override public Triangle flipOrient() { return new Triangle(p3, p2, p1); }

    @Override
    public Triangle optimize(IPointOptimizer o) {
        Point3d a = o.getExisting(p1), b = o.getExisting(p2), c = o.getExisting(p3);
        return a == p1 && b == p2 && c == p3 ? this : new Triangle(a, b, c);
    }

    @Override
    public Triangle transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        return new Triangle(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2), Util3D.xform(ti.getMatrix(), p3));
    }
}
