// Small replacement of the vendor class thunderheadeng.geometry.objs.ShapeGeom, written from its callers.
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/**
 * A 2D java.awt shape placed in the world by a local-to-world matrix: an Area becomes a flat face
 * (its loops, even-odd), any other shape its outline curves.
 */
public class ShapeGeom extends GeomGroup {
    private static final long serialVersionUID = 1L;

    public transient Shape shape;
    public final Matrix4d lwXform;

    public ShapeGeom(Shape shape, Matrix4d lwXform) {
        this(shape, lwXform, shape instanceof Area);
    }

    protected ShapeGeom(Shape shape, Matrix4d lwXform, boolean filled) {
        super(toGeoms(shape, lwXform, filled));
        this.shape = shape;
        this.lwXform = new Matrix4d(lwXform);
    }

    private static List<IGeom> toGeoms(Shape shape, Matrix4d lw, boolean filled) {
        List<IGeom> r = new ArrayList<>();
        Rectangle2D b = shape.getBounds2D();
        double flat = Math.max(1e-6, Math.max(b.getWidth(), b.getHeight()) * 1e-3);
        List<Point3d[]> closed = new ArrayList<>();
        List<Point3d> cur = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), flat); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            Point3d p = new Point3d(c[0], c[1], 0);
            lw.transform(p);
            if (type == PathIterator.SEG_MOVETO) {
                addOpen(r, cur);
                cur = new ArrayList<>();
                cur.add(p);
            } else if (type == PathIterator.SEG_LINETO) {
                if (cur.isEmpty() || !cur.get(cur.size() - 1).equals(p)) cur.add(p);
            } else if (type == PathIterator.SEG_CLOSE) {
                if (cur.size() > 1 && cur.get(0).equals(cur.get(cur.size() - 1))) cur.remove(cur.size() - 1);
                if (cur.size() >= 3) closed.add(cur.toArray(new Point3d[cur.size()]));
                else addOpen(r, cur);
                cur = new ArrayList<>();
            }
        }
        addOpen(r, cur);
        if (filled) {
            if (!closed.isEmpty()) r.add(PolyUtil.newPoly(closed.toArray(new Point3d[closed.size()][])));
        } else {
            for (Point3d[] l : closed) {
                Point3d[] pts = new Point3d[l.length + 1];
                System.arraycopy(l, 0, pts, 0, l.length);
                pts[l.length] = l[0];
                r.add(new PolyLine(pts));
            }
        }
        return r;
    }

    private static void addOpen(List<IGeom> r, List<Point3d> pts) {
        if (pts.size() >= 2) r.add(new PolyLine(pts.toArray(new Point3d[pts.size()])));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(new SerShape(shape));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        shape = ((SerShape) in.readObject()).toShape();
    }

    /** The outline of a shape; wlXform maps back from the world to the shape's plane. */
    public static class ShapeCurve extends ShapeGeom {
        private static final long serialVersionUID = 1L;
        public final Matrix4d wlXform;

        public ShapeCurve(Shape shape, Matrix4d lwXform, Matrix4d wlXform) {
            super(shape, lwXform, false);
            this.wlXform = new Matrix4d(wlXform);
        }
    }

    /**
     * The filled area of a shape (holes by the even-odd rule); wlXform maps back from the world. It
     * is the planar face of its polygon, so builders take it as a face.
     */
    public static class AreaFace extends ShapeGeom implements IPlanarFace {
        private static final long serialVersionUID = 1L;
        public final Matrix4d wlXform;
        public final boolean cw;

        public AreaFace(Area area, Matrix4d lwXform, Matrix4d wlXform, boolean cw) {
            super(area, lwXform, true);
            this.wlXform = new Matrix4d(wlXform);
            this.cw = cw;
        }

        private IPolygon face() {
            return (IPolygon) children.get(children.size() - 1);
        }

        @Override public Plane3d getPlane(boolean ccw) { return face().getPlane(ccw); }
        @Override public IPolygon toPoly(double error) { return face(); }
        @Override public Point3d project(Point3d p) { return face().project(p); }
        @Override public IFace flipOrient() { return face().flipOrient(); }
        @Override public void getBoundary(List<ICurve> boundary) { face().getBoundary(boundary); }
        @Override public IFace optimize(IPointOptimizer o) { return face().optimize(o); }
        @Override public IFace transform(TransformInfo ti, int options) { return face().transform(ti, options); }
        @Override public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) { return face().triangulate(errorTol, ccw); }
        @Override public PointClassify classify(Point3d p, double tol) { return face().classify(p, tol); }
    }
}
