// Small replacement of the vendor class thunderheadeng.geometry.objs.PolyUtil, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Making polygons and reading their points. */
public final class PolyUtil {
    private PolyUtil() {}

    /** A triangle, quad or n-gon of the points. */
    public static IPolygon newPoly(Point3d[] points) {
        if (points.length == 3) return new Triangle(points[0], points[1], points[2]);
        if (points.length == 4) return new Quad(points[0], points[1], points[2], points[3]);
        return new NGon(points);
    }

    /** A polygon of the loops (the first the outer boundary). */
    public static IPolygon newPoly(Point3d[][] loops) {
        if (loops.length == 1) return newPoly(loops[0]);
        return new NGon(loops);
    }

    /** The points of a loop, in reverse order when asked. */
    public static Point3d[] getLoop(IPolygon poly, int loop, boolean reverse) {
        int n = poly.getNumPoints(loop);
        Point3d[] pts = new Point3d[n];
        for (int m = 0; m < n; m++) pts[m] = poly.getPoint(loop, reverse ? n - 1 - m : m);
        return pts;
    }

    public static Point3d[][] getLoops(IPolygon poly, boolean reverse) {
        Point3d[][] r = new Point3d[poly.getNumLoops()][];
        for (int l = 0; l < r.length; l++) r[l] = getLoop(poly, l, reverse);
        return r;
    }

    /** The points of all loops in one array. */
    public static Point3d[] getAllVerts(IPolygon poly, boolean reverse) {
        Point3d[] pts = new Point3d[poly.getNumVerts()];
        int ix = 0;
        for (Point3d[] l : getLoops(poly, reverse)) for (Point3d p : l) pts[ix++] = p;
        return pts;
    }
}
