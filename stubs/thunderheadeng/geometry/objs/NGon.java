// Small replacement of the vendor class thunderheadeng.geometry.objs.NGon, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Flat polygon of any number of points, with holes: loops[0] is the outer boundary. */
public class NGon extends AFace implements IPolygon {
    private static final long serialVersionUID = 1L;

    public final Point3d[][] loops;

    public NGon(Point3d[] points) {
        this(new Point3d[][] { points });
    }

    public NGon(Point3d[][] loops) {
        this.loops = loops;
    }

    @Override public int getNumLoops() { return loops.length; }
    @Override public int getNumPoints(int loop) { return loops[loop].length; }
    @Override public Point3d getPoint(int loop, int ix) { return loops[loop][ix]; }

    @Override
    public NGon flipOrient() {
        Point3d[][] r = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            r[l] = new Point3d[loops[l].length];
            for (int m = 0; m < r[l].length; m++) r[l][m] = loops[l][r[l].length - 1 - m];
        }
        return new NGon(r);
    }

    @Override
    public NGon optimize(IPointOptimizer o) {
        boolean same = true;
        Point3d[][] r = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            r[l] = new Point3d[loops[l].length];
            for (int m = 0; m < r[l].length; m++) {
                r[l][m] = o.getExisting(loops[l][m]);
                same &= r[l][m] == loops[l][m];
            }
        }
        return same ? this : new NGon(r);
    }

    @Override
    public NGon transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        Point3d[][] r = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            r[l] = new Point3d[loops[l].length];
            for (int k = 0; k < r[l].length; k++) r[l][k] = Util3D.xform(m, loops[l][k]);
        }
        return new NGon(r);
    }
}
