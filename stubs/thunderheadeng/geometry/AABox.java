// Small replacement of the vendor class thunderheadeng.geometry.AABox, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis aligned bounding box. A new box is empty (invalid: min above max) until points are added.
 *  As a search test it tells how another box lies against this one. */
public class AABox implements ITest<AABox>, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final Point3d d_min = new Point3d();
    private final Point3d d_max = new Point3d();

    public AABox() {
        reset();
    }

    public AABox(AABox b) {
        d_min.set(b.d_min);
        d_max.set(b.d_max);
    }

    /** Box holding both points. */
    public AABox(Point3d p1, Point3d p2) {
        reset();
        add(p1);
        add(p2);
    }

    public AABox(Point3d... points) {
        reset();
        add(points);
    }

    public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
        set(minx, miny, minz, maxx, maxy, maxz);
    }

    /** Makes the box empty. */
    public void reset() {
        d_min.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        d_max.set(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    public void set(Point3d min, Point3d max) {
        d_min.set(min);
        d_max.set(max);
    }

    public void set(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
        d_min.set(minx, miny, minz);
        d_max.set(maxx, maxy, maxz);
    }

    public AABox add(Point3d p) {
        if (p.x < d_min.x) d_min.x = p.x;
        if (p.y < d_min.y) d_min.y = p.y;
        if (p.z < d_min.z) d_min.z = p.z;
        if (p.x > d_max.x) d_max.x = p.x;
        if (p.y > d_max.y) d_max.y = p.y;
        if (p.z > d_max.z) d_max.z = p.z;
        return this;
    }

    public AABox add(Point3d p1, Point3d p2) {
        add(p1);
        return add(p2);
    }

    public AABox add(Point3d... points) {
        for (Point3d p : points) add(p);
        return this;
    }

    public AABox add(AABox b) {
        if (b == null || !b.isValid()) return this;
        add(b.d_min);
        return add(b.d_max);
    }

    /** True when min is not above max on any axis (a point box is valid). */
    public boolean isValid() {
        return d_min.x <= d_max.x && d_min.y <= d_max.y && d_min.z <= d_max.z;
    }

    public boolean isInfinite() {
        return Double.isInfinite(d_min.x) || Double.isInfinite(d_min.y) || Double.isInfinite(d_min.z)
                || Double.isInfinite(d_max.x) || Double.isInfinite(d_max.y) || Double.isInfinite(d_max.z);
    }

    public Point3d getMin() { return new Point3d(d_min); }
    public Point3d getMax() { return new Point3d(d_max); }
    public double getMinX() { return d_min.x; }
    public double getMinY() { return d_min.y; }
    public double getMinZ() { return d_min.z; }
    public double getMaxX() { return d_max.x; }
    public double getMaxY() { return d_max.y; }
    public double getMaxZ() { return d_max.z; }
    /** Size along x. */
    public double getWidth() { return d_max.x - d_min.x; }
    /** Size along y. */
    public double getDepth() { return d_max.y - d_min.y; }
    /** Size along z. */
    public double getHeight() { return d_max.z - d_min.z; }

    public Point3d getCenter() {
        return new Point3d((d_min.x + d_max.x) * 0.5, (d_min.y + d_max.y) * 0.5, (d_min.z + d_max.z) * 0.5);
    }

    /** Volume, each side counted as at least minSide. */
    public double volume(double minSide) {
        if (!isValid()) return 0;
        return Math.max(getWidth(), minSide) * Math.max(getDepth(), minSide) * Math.max(getHeight(), minSide);
    }

    /** A new box scaled about its center. */
    public AABox scale(double s) {
        if (!isValid()) return new AABox(this);
        Point3d c = getCenter();
        double hx = getWidth() * 0.5 * s, hy = getDepth() * 0.5 * s, hz = getHeight() * 0.5 * s;
        return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }

    // Corners: lower case m is the minimum, upper case M the maximum, in x, y, z order.
    public Point3d mmm(Point3d p) { p.set(d_min.x, d_min.y, d_min.z); return p; }
    public Point3d Mmm(Point3d p) { p.set(d_max.x, d_min.y, d_min.z); return p; }
    public Point3d MMm(Point3d p) { p.set(d_max.x, d_max.y, d_min.z); return p; }
    public Point3d mMm(Point3d p) { p.set(d_min.x, d_max.y, d_min.z); return p; }
    public Point3d mmM(Point3d p) { p.set(d_min.x, d_min.y, d_max.z); return p; }
    public Point3d MmM(Point3d p) { p.set(d_max.x, d_min.y, d_max.z); return p; }
    public Point3d MMM(Point3d p) { p.set(d_max.x, d_max.y, d_max.z); return p; }
    public Point3d mMM(Point3d p) { p.set(d_min.x, d_max.y, d_max.z); return p; }

    /** The 8 corners: bottom (min z) counter-clockwise from min, then the top above them. */
    public Point3d[] getVerts() {
        return new Point3d[] {
            mmm(new Point3d()), Mmm(new Point3d()), MMm(new Point3d()), mMm(new Point3d()),
            mmM(new Point3d()), MmM(new Point3d()), MMM(new Point3d()), mMM(new Point3d()) };
    }

    /** The 6 faces as corner quads, each counter-clockwise seen from outside. */
    public Point3d[][] getFaces() {
        Point3d[] v = getVerts();
        return new Point3d[][] {
            { v[0], v[3], v[2], v[1] }, // bottom
            { v[4], v[5], v[6], v[7] }, // top
            { v[0], v[1], v[5], v[4] }, // y min
            { v[1], v[2], v[6], v[5] }, // x max
            { v[2], v[3], v[7], v[6] }, // y max
            { v[3], v[0], v[4], v[7] }, // x min
        };
    }

    public boolean contains(Point3d p) {
        return contains(p, 0);
    }

    public boolean contains(Point3d p, double eps) {
        return p.x >= d_min.x - eps && p.x <= d_max.x + eps && p.y >= d_min.y - eps && p.y <= d_max.y + eps
                && p.z >= d_min.z - eps && p.z <= d_max.z + eps;
    }

    public boolean intersects(AABox b) {
        return intersects(b, 0);
    }

    public boolean intersects(AABox b, double eps) {
        if (!isValid() || !b.isValid()) return false;
        return b.d_min.x <= d_max.x + eps && b.d_max.x >= d_min.x - eps && b.d_min.y <= d_max.y + eps
                && b.d_max.y >= d_min.y - eps && b.d_min.z <= d_max.z + eps && b.d_max.z >= d_min.z - eps;
    }

    /** INSIDE when b lies wholly in this box, INTERSECTS when they overlap, else OUTSIDE. */
    @Override
    public Containment test(AABox b) {
        return test(b, 0);
    }

    public Containment test(AABox b, double eps) {
        if (!intersects(b, eps)) return Containment.OUTSIDE;
        if (b.d_min.x >= d_min.x - eps && b.d_max.x <= d_max.x + eps && b.d_min.y >= d_min.y - eps
                && b.d_max.y <= d_max.y + eps && b.d_min.z >= d_min.z - eps && b.d_max.z <= d_max.z + eps)
            return Containment.INSIDE;
        return Containment.INTERSECTS;
    }

    @Override
    public AABox clone() {
        return new AABox(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABox && ((AABox) o).d_min.equals(d_min) && ((AABox) o).d_max.equals(d_max);
    }

    @Override
    public int hashCode() {
        return d_min.hashCode() * 31 + d_max.hashCode();
    }

    @Override
    public String toString() {
        return "AABox[" + d_min + " - " + d_max + "]";
    }
}
