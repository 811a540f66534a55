// Small replacement of the vendor class thunderheadeng.geometry.nmt.Triangulation, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;

/** Triangles of a face: index triples (counter-clockwise about the face normal) into verts. */
public class Triangulation implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;
    public final int[] tris;

    public Triangulation(Point3d[] verts, int[] tris) {
        this.verts = verts;
        this.tris = tris;
    }

    /**
     * Constrained Delaunay triangulation of the region inside the loops (even-odd rule) in the plane, refined by the
     * options with points added inside. Returns an empty triangulation when it fails.
     */
    public static Triangulation triangulate(Plane3d plane, List<Point3d[]> loops, Face.RefinementOptions options) {
        Matrix4d wl = Util.getWorldToLocalXform(plane), lw = Util.getLocalToWorldXform(plane);
        List<Point3d> pts3 = new ArrayList<>();
        List<Point2d> pts2 = new ArrayList<>();
        Map<Point3d, Integer> ixMap = new HashMap<>();
        List<int[]> constraints = new ArrayList<>();
        List<Point2d[]> loops2 = new ArrayList<>();
        for (Point3d[] loop : loops) {
            int[] ix = new int[loop.length];
            Point2d[] l2 = new Point2d[loop.length];
            for (int m = 0; m < loop.length; m++) {
                Integer i = ixMap.get(loop[m]);
                if (i == null) {
                    Point3d lp = new Point3d(loop[m]);
                    wl.transform(lp);
                    i = pts3.size();
                    ixMap.put(loop[m], i);
                    pts3.add(loop[m]);
                    pts2.add(new Point2d(lp.x, lp.y));
                }
                ix[m] = i;
                l2[m] = pts2.get(i);
            }
            for (int m = 0; m < loop.length; m++) constraints.add(new int[] { ix[m], ix[(m + 1) % loop.length] });
            loops2.add(l2);
        }
        if (pts2.size() < 3) return new Triangulation(new Point3d[0], new int[0]);
        double maxArea = options == null ? 0 : options.maxArea;
        double minAngle = options == null ? 0 : Math.toRadians(Math.min(options.minAngle, 33));
        List<int[]> tris = null;
        double baseArea = -1;
        int lastCount = pts2.size();
        for (int round = 0; round < 12; round++) {
            thunderheadeng.delaunay.Mesh mesh = new thunderheadeng.delaunay.Mesh();
            for (Point2d p : pts2) mesh.addPoint(p.x, p.y);
            mesh.triangulateConstrained(constraints);
            mesh.removeTriangles(t -> !inside(loops2, centroid(pts2, t)));
            List<int[]> result = mesh.getTriangles();
            double total = 0;
            for (int[] t : result) total += area(pts2, t);
            if (baseArea < 0) {
                baseArea = total;
            } else if (Math.abs(total - baseArea) > 1e-9 * Math.max(1, baseArea)) {
                // the added points broke the triangulation: keep the previous one
                pts2.subList(lastCount, pts2.size()).clear();
                pts3.subList(lastCount, pts3.size()).clear();
                break;
            }
            tris = result;
            lastCount = pts2.size();
            if (maxArea <= 0 && minAngle <= 0) break;
            int added = 0;
            PointGrid grid = new PointGrid(Math.sqrt(Math.abs(baseArea)) / 64 + 1e-9);
            for (Point2d q : pts2) grid.add(q);
            for (int[] t : tris) {
                Point2d a = pts2.get(t[0]), b = pts2.get(t[1]), c = pts2.get(t[2]);
                double area = area(pts2, t);
                boolean bigArea = maxArea > 0 && area > maxArea;
                boolean badAngle = minAngle > 0 && minAngle(a, b, c) < minAngle;
                if ((!bigArea && !badAngle) || area < 1e-10) continue;
                double shortest = Math.min(a.distance(b), Math.min(b.distance(c), c.distance(a)));
                Point2d p = circumcenter(a, b, c);
                boolean ok = p != null && inside(loops2, p) && !nearConstraint(pts2, constraints, p, 0.5 * shortest)
                        && !grid.near(p, 0.5 * shortest);
                if (!ok && p != null && (!inside(loops2, p) || nearConstraint(pts2, constraints, p, 0.5 * shortest))) {
                    // the circumcenter encroaches on a boundary segment: split that segment at its middle instead
                    int ci = nearestConstraint(pts2, constraints, p);
                    int[] con = ci < 0 ? null : constraints.get(ci);
                    if (con != null && pts2.get(con[0]).distance(pts2.get(con[1])) > 1e-6 * Math.sqrt(Math.abs(baseArea))) {
                        Point2d mid = new Point2d((pts2.get(con[0]).x + pts2.get(con[1]).x) / 2, (pts2.get(con[0]).y + pts2.get(con[1]).y) / 2);
                        Point3d mid3 = thunderheadeng.geometry.Util3D.getMidPoint(pts3.get(con[0]), pts3.get(con[1]));
                        int mi = pts2.size();
                        pts2.add(mid);
                        pts3.add(mid3);
                        constraints.set(ci, new int[] { con[0], mi });
                        constraints.add(new int[] { mi, con[1] });
                        grid.add(mid);
                        added++;
                        continue;
                    }
                }
                if (!ok) {
                    if (!bigArea) continue;
                    p = centroid(pts2, t);
                }
                if (grid.near(p, 0.5 * shortest)) continue;
                grid.add(p);
                pts2.add(p);
                Point3d p3 = new Point3d(p.x, p.y, 0);
                lw.transform(p3);
                pts3.add(p3);
                if (++added > 5000) break;
            }
            if (added == 0 || pts2.size() > 20000) break;
        }
        while (pts3.size() > pts2.size()) pts3.remove(pts3.size() - 1);
        int[] out = new int[tris.size() * 3];
        for (int m = 0; m < tris.size(); m++) System.arraycopy(tris.get(m), 0, out, m * 3, 3);
        return new Triangulation(pts3.toArray(new Point3d[pts3.size()]), out);
    }

    private static double area(List<Point2d> pts, int[] t) {
        Point2d a = pts.get(t[0]), b = pts.get(t[1]), c = pts.get(t[2]);
        return ((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
    }

    private static int nearestConstraint(List<Point2d> pts, List<int[]> cons, Point2d p) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int m = 0; m < cons.size(); m++) {
            Point2d a = pts.get(cons.get(m)[0]), b = pts.get(cons.get(m)[1]);
            double d = thunderheadeng.geometry.Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /** Points bucketed in square cells, for nearness tests. */
    private static final class PointGrid {
        private final double cell;
        private final java.util.Map<Long, List<Point2d>> cells = new java.util.HashMap<>();

        PointGrid(double cell) {
            this.cell = cell;
        }

        private long key(long ix, long iy) {
            return ix * 73856093L ^ iy * 19349663L;
        }

        void add(Point2d p) {
            cells.computeIfAbsent(key((long) Math.floor(p.x / cell), (long) Math.floor(p.y / cell)), k -> new ArrayList<>()).add(p);
        }

        /** True when a point lies closer than dist to p. */
        boolean near(Point2d p, double dist) {
            long x0 = (long) Math.floor((p.x - dist) / cell), x1 = (long) Math.floor((p.x + dist) / cell);
            long y0 = (long) Math.floor((p.y - dist) / cell), y1 = (long) Math.floor((p.y + dist) / cell);
            if ((x1 - x0 + 1) * (y1 - y0 + 1) > 4096) {
                for (List<Point2d> l : cells.values()) for (Point2d q : l) if (q.distanceSquared(p) < dist * dist) return true;
                return false;
            }
            for (long ix = x0; ix <= x1; ix++)
                for (long iy = y0; iy <= y1; iy++) {
                    List<Point2d> l = cells.get(key(ix, iy));
                    if (l != null) for (Point2d q : l) if (q.distanceSquared(p) < dist * dist) return true;
                }
            return false;
        }
    }

    private static Point2d centroid(List<Point2d> pts, int[] t) {
        Point2d a = pts.get(t[0]), b = pts.get(t[1]), c = pts.get(t[2]);
        return new Point2d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3);
    }

    private static Point2d circumcenter(Point2d a, Point2d b, Point2d c) {
        double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
        if (d == 0) return null;
        double a2 = a.x * a.x + a.y * a.y, b2 = b.x * b.x + b.y * b.y, c2 = c.x * c.x + c.y * c.y;
        return new Point2d((a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d,
                (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d);
    }

    private static double minAngle(Point2d a, Point2d b, Point2d c) {
        double ab = a.distance(b), bc = b.distance(c), ca = c.distance(a);
        double A = Math.acos(clamp((ab * ab + ca * ca - bc * bc) / (2 * ab * ca)));
        double B = Math.acos(clamp((ab * ab + bc * bc - ca * ca) / (2 * ab * bc)));
        return Math.min(A, Math.min(B, Math.PI - A - B));
    }

    private static double clamp(double v) {
        return Double.isNaN(v) ? 1 : Math.max(-1, Math.min(1, v));
    }

    private static boolean nearConstraint(List<Point2d> pts, List<int[]> cons, Point2d p, double dist) {
        for (int[] c : cons) {
            Point2d a = pts.get(c[0]), b = pts.get(c[1]);
            if (thunderheadeng.geometry.Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y) < dist * dist) return true;
        }
        return false;
    }

    /** Even-odd point in the loops. */
    static boolean inside(List<Point2d[]> loops, Point2d p) {
        boolean in = false;
        for (Point2d[] l : loops) {
            for (int i = 0, j = l.length - 1; i < l.length; j = i++) {
                if ((l[i].y > p.y) != (l[j].y > p.y) && p.x < (l[j].x - l[i].x) * (p.y - l[i].y) / (l[j].y - l[i].y) + l[i].x)
                    in = !in;
            }
        }
        return in;
    }
}
