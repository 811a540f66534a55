// Small replacement of the vendor class thunderheadeng.geometry.objs.GeomUtil, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;

/** Taking geometry apart and putting it together, and testing transforms. */
public final class GeomUtil {
    private GeomUtil() {}

    /** The parts of the geometry that are of the class, exploding groups as far as needed, in order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> explode(IGeom geom, Class<T> clazz) {
        List<T> r = new ArrayList<>();
        Deque<IGeom> open = new ArrayDeque<>();
        open.add(geom);
        while (!open.isEmpty()) {
            IGeom g = open.pollFirst();
            if (clazz.isInstance(g)) {
                r.add((T) g);
            } else if (g.canExplode()) {
                List<IGeom> parts = new ArrayList<>(g.explode(new ArrayList<>()));
                for (int m = parts.size() - 1; m >= 0; m--) open.addFirst(parts.get(m));
            }
        }
        return r;
    }

    /** The faces of the geometry that are of any of the classes. */
    public static List<IFace> explode(IGeom geom, Class<?>[] classes) {
        List<IFace> r = new ArrayList<>();
        for (IFace f : explode(geom, IFace.class))
            for (Class<?> c : classes) if (c.isInstance(f)) {
                r.add(f);
                break;
            }
        return r;
    }

    public static IGeom group(IGeom... geoms) {
        return group(Arrays.asList(geoms));
    }

    /** One geometry of them all (the geometry itself when there is one, empty when none). */
    public static IGeom group(Collection<? extends IGeom> geoms) {
        if (geoms.isEmpty()) return EmptyGeom.INSTANCE;
        if (geoms.size() == 1) return geoms.iterator().next();
        return new GeomGroup(geoms);
    }

    public static boolean isEmpty(IGeom geom) {
        return geom == null || geom.getNumPrims(IGeom.FACES | IGeom.CURVES | IGeom.POINTS) == 0;
    }

    /** The faces of the geometry as triangles within error. */
    public static List<Triangle> convertToTriangles(double error, IGeom geom) {
        List<Triangle> r = new ArrayList<>();
        for (IFace f : explode(geom, IFace.class)) {
            if (f instanceof Triangle) {
                r.add((Triangle) f);
                continue;
            }
            Mesh m = f.triangulate(error);
            for (int i = 0; i + 2 < m.indices.length; i += 3)
                r.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]));
        }
        return r;
    }

    public static List<Triangle> getTriangles(double error, IFace face) {
        return convertToTriangles(error, face);
    }

    /** The curves of the geometry as straight segments within error. */
    public static List<LineSeg> convertToLineSegs(double error, IGeom geom) {
        return getLineSegs(error, explode(geom, ICurve.class));
    }

    public static List<LineSeg> getLineSegs(double error, List<? extends ICurve> curves) {
        List<LineSeg> r = new ArrayList<>();
        for (ICurve c : curves) {
            if (c instanceof LineSeg) {
                r.add((LineSeg) c);
                continue;
            }
            Mesh m = c.getSegments(error);
            for (int i = 0; i + 1 < m.indices.length; i += 2) r.add(new LineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
        }
        return r;
    }

    /** The rotation part of an affine matrix (scale removed), or null when it does not rotate. */
    public static AxisAngle4d getRotation(Matrix4d m) {
        Matrix3d r = rotationPart(m);
        if (r == null) return null;
        AxisAngle4d aa = new AxisAngle4d();
        aa.set(r);
        if (Math.abs(aa.angle) < 1e-12 || Double.isNaN(aa.angle)) return null;
        return aa;
    }

    /** The upper 3x3 with each column scaled to unit length; null when a column is zero. */
    private static Matrix3d rotationPart(Matrix4d m) {
        Matrix3d r = new Matrix3d();
        m.getRotationScale(r);
        for (int c = 0; c < 3; c++) {
            double len = Math.sqrt(r.getElement(0, c) * r.getElement(0, c) + r.getElement(1, c) * r.getElement(1, c)
                    + r.getElement(2, c) * r.getElement(2, c));
            if (len == 0) return null;
            for (int row = 0; row < 3; row++) r.setElement(row, c, r.getElement(row, c) / len);
        }
        return r;
    }

    /** True when the rotation is about the z axis (or by no angle). */
    public static boolean isZRotation(RotateXform r, double eps) {
        if (Math.abs(r.angle) <= eps) return true;
        return Math.abs(r.axis.x) <= eps && Math.abs(r.axis.y) <= eps;
    }

    /** True when every part of the transform passes the test of its kind (other for any other kind). */
    public static boolean testTransforms(ITransform xform, Predicate<? super TranslateXform> ttest, Predicate<? super MirrorXform> mtest,
            Predicate<? super RotateXform> rtest, Predicate<? super ScaleXform> stest, Predicate<? super ITransform> other) {
        for (ITransform p : TransformUtil.components(xform)) {
            boolean ok;
            if (p instanceof TranslateXform) ok = ttest.test((TranslateXform) p);
            else if (p instanceof MirrorXform) ok = mtest.test((MirrorXform) p);
            else if (p instanceof RotateXform) ok = rtest.test((RotateXform) p);
            else if (p instanceof ScaleXform) ok = stest.test((ScaleXform) p);
            else ok = other.test(p);
            if (!ok) return false;
        }
        return true;
    }

    /** True when the matrix is a translation, a rotation and an axis scale (applied scale first) that pass their
     *  tests. */
    public static boolean testTransforms(Matrix4d m, Predicate<? super TranslateXform> ttest, Predicate<? super RotateXform> rtest,
            Predicate<? super ScaleXform> stest) {
        if (Math.abs(m.m30) > 1e-12 || Math.abs(m.m31) > 1e-12 || Math.abs(m.m32) > 1e-12 || Math.abs(m.m33 - 1) > 1e-12) return false;
        Matrix3d rs = new Matrix3d();
        m.getRotationScale(rs);
        double[] s = new double[3];
        for (int c = 0; c < 3; c++)
            s[c] = Math.sqrt(rs.getElement(0, c) * rs.getElement(0, c) + rs.getElement(1, c) * rs.getElement(1, c)
                    + rs.getElement(2, c) * rs.getElement(2, c));
        Matrix3d r = rotationPart(m);
        if (r == null || r.determinant() < 0) return false;
        // the columns must be orthogonal for a pure rotation after the scale
        Matrix3d rt = new Matrix3d(r);
        rt.transpose();
        rt.mul(r);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) if (Math.abs(rt.getElement(i, j) - (i == j ? 1 : 0)) > 1e-9) return false;
        AxisAngle4d aa = new AxisAngle4d();
        aa.set(r);
        double angle = Double.isNaN(aa.angle) ? 0 : aa.angle;
        return ttest.test(new TranslateXform(m.m03, m.m13, m.m23)) && rtest.test(new RotateXform(aa.x, aa.y, aa.z, angle))
                && stest.test(new ScaleXform(s[0], s[1], s[2]));
    }
}
