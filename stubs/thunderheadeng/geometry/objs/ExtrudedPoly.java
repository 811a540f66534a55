// Small replacement of the vendor class thunderheadeng.geometry.objs.ExtrudedPoly, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Solid made by sweeping a polygon along a vector: base, top and side faces, facing out. */
public class ExtrudedPoly extends GeomGroup {
    private static final long serialVersionUID = 1L;

    public final IPolygon poly;
    public final Vector3d extrusion;

    public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
        super(faces(poly, extrusion));
        this.poly = poly;
        this.extrusion = extrusion;
    }

    private static List<IGeom> faces(IPolygon poly, Vector3d ext) {
        List<IGeom> r = new ArrayList<>();
        Vector3d n = poly.getNormalIfValid(true);
        // the base faces away from the extrusion, the top along it
        boolean alongNormal = n == null || n.dot(ext) >= 0;
        Point3d[][] loops = PolyUtil.getLoops(poly, false);
        Point3d[][] top = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            top[l] = new Point3d[loops[l].length];
            for (int m = 0; m < loops[l].length; m++) top[l][m] = Util3D.add(loops[l][m], ext);
        }
        IPolygon base = PolyUtil.newPoly(loops), topPoly = PolyUtil.newPoly(top);
        r.add(alongNormal ? base.flipOrient() : base);
        r.add(alongNormal ? topPoly : topPoly.flipOrient());
        for (int l = 0; l < loops.length; l++) {
            Point3d[] b = loops[l], t = top[l];
            for (int m = 0; m < b.length; m++) {
                int k = (m + 1) % b.length;
                r.add(alongNormal ? new Quad(b[m], b[k], t[k], t[m]) : new Quad(b[k], b[m], t[m], t[k]));
            }
        }
        return r;
    }

    @Override public boolean isShell() { return true; }

    @Override
    public ExtrudedPoly optimize(IPointOptimizer o) {
        IPolygon p = (IPolygon) poly.optimize(o);
        return p == poly ? this : new ExtrudedPoly(p, extrusion);
    }

    @Override
    public ExtrudedPoly transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        return new ExtrudedPoly((IPolygon) poly.transform(ti, options), Util3D.xform(m, extrusion));
    }
}
