// Small replacement of the vendor class thunderheadeng.delaunay.Mesh, written from its callers.
package thunderheadeng.delaunay;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

/**
 * 2D Delaunay triangulation of added points (Bowyer-Watson), optionally constrained to keep given
 * edges (recovered by edge flips), with the convex hull of the result.
 */
public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Point2d> d_points = new ArrayList<>();
    /** Triangles as counter-clockwise index triples. */
    private List<int[]> d_tris = new ArrayList<>();
    private final Set<Long> d_constrained = new HashSet<>();

    /** Adds a point; returns its index. */
    public int addPoint(double x, double y) {
        d_points.add(new Point2d(x, y));
        return d_points.size() - 1;
    }

    /** Counter-clockwise index triples of the current triangles. */
    public List<int[]> getTriangles() {
        return d_tris;
    }

    /** Delaunay triangulation of all points (filling their convex hull); false when they are fewer than 3 or all
     *  collinear. */
    public boolean triangulateConvexHull(int options) {
        d_constrained.clear();
        d_tris = delaunay();
        return !d_tris.isEmpty();
    }

    /** Delaunay triangulation that keeps the given edges (index pairs); false when it fails. */
    public boolean triangulateConstrained(List<int[]> edges) {
        if (!triangulateConvexHull(0)) return false;
        boolean ok = true;
        Map<Long, List<int[]>> map = edgeMap();
        for (int[] e : edges) {
            if (e[0] == e[1]) continue;
            ok &= recover(map, e[0], e[1]);
            d_constrained.add(key(e[0], e[1]));
        }
        lawson();
        return ok;
    }

    /** Removes the triangles the predicate accepts. */
    public void removeTriangles(Predicate<int[]> remove) {
        d_tris.removeIf(remove);
    }

    /** Boundary of the triangulation (its convex hull after triangulateConvexHull), counter-clockwise. */
    public List<Point2d> getConvexHull() {
        Map<Integer, Integer> next = new HashMap<>();
        Map<Long, Integer> count = new HashMap<>();
        for (int[] t : d_tris) for (int m = 0; m < 3; m++) count.merge(key(t[m], t[(m + 1) % 3]), 1, Integer::sum);
        for (int[] t : d_tris)
            for (int m = 0; m < 3; m++)
                if (count.get(key(t[m], t[(m + 1) % 3])) == 1) next.put(t[m], t[(m + 1) % 3]);
        List<Point2d> hull = new ArrayList<>();
        if (next.isEmpty()) return hull;
        int start = next.keySet().iterator().next(), cur = start;
        do {
            hull.add(new Point2d(d_points.get(cur)));
            Integer n = next.get(cur);
            if (n == null) break;
            cur = n;
        } while (cur != start && hull.size() <= next.size());
        return hull;
    }

    // ---- internals ----

    private static long key(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }

    private double orient(int a, int b, int c) {
        Point2d pa = d_points.get(a), pb = d_points.get(b), pc = d_points.get(c);
        return GeomTests.orient2d(pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
    }

    private List<int[]> delaunay() {
        int n = d_points.size();
        List<int[]> result = new ArrayList<>();
        if (n < 3) return result;
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (Point2d p : d_points) {
            minx = Math.min(minx, p.x); miny = Math.min(miny, p.y);
            maxx = Math.max(maxx, p.x); maxy = Math.max(maxy, p.y);
        }
        double d = Math.max(maxx - minx, maxy - miny) * 1e6 + 1, cx = (minx + maxx) / 2, cy = (miny + maxy) / 2;
        d_points.add(new Point2d(cx - d, cy - d));
        d_points.add(new Point2d(cx + d, cy - d));
        d_points.add(new Point2d(cx, cy + d));
        // triangles by their directed (counter-clockwise) edges
        Map<Long, int[]> byEdge = new HashMap<>();
        Set<int[]> alive = new java.util.LinkedHashSet<>();
        int[] last = new int[] { n, n + 1, n + 2 };
        addTri(last, byEdge, alive);
        Set<Point2d> seen = new HashSet<>();
        for (int i = 0; i < n; i++) {
            Point2d p = d_points.get(i);
            if (!seen.add(p)) continue;
            int[] start = locate(alive.contains(last) ? last : alive.iterator().next(), i, byEdge, alive.size());
            if (start == null || inCircle(start, p) <= 0) {
                start = null;
                for (int[] t : alive) if (inCircle(t, p) > 0) { start = t; break; }
                if (start == null) continue;
            }
            // the cavity: connected triangles whose circumcircle holds the point
            Set<int[]> bad = new java.util.LinkedHashSet<>();
            Deque<int[]> open = new ArrayDeque<>();
            bad.add(start);
            open.add(start);
            while (!open.isEmpty()) {
                int[] cur = open.poll();
                for (int m = 0; m < 3; m++) {
                    int[] nb = byEdge.get(dkey(cur[(m + 1) % 3], cur[m]));
                    if (nb != null && !bad.contains(nb) && inCircle(nb, p) > 0) {
                        bad.add(nb);
                        open.add(nb);
                    }
                }
            }
            List<int[]> boundary = new ArrayList<>();
            for (int[] t : bad)
                for (int m = 0; m < 3; m++) {
                    int[] nb = byEdge.get(dkey(t[(m + 1) % 3], t[m]));
                    if (nb == null || !bad.contains(nb)) boundary.add(new int[] { t[m], t[(m + 1) % 3] });
                }
            for (int[] t : bad) {
                alive.remove(t);
                for (int m = 0; m < 3; m++) byEdge.remove(dkey(t[m], t[(m + 1) % 3]), t);
            }
            for (int[] e : boundary) {
                if (orient(e[0], e[1], i) <= 0) continue;
                last = new int[] { e[0], e[1], i };
                addTri(last, byEdge, alive);
            }
        }
        for (int[] t : alive) if (t[0] < n && t[1] < n && t[2] < n && orient(t[0], t[1], t[2]) > 0) result.add(t);
        d_points.subList(n, n + 3).clear();
        return result;
    }

    private static long dkey(int a, int b) {
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    private static void addTri(int[] t, Map<Long, int[]> byEdge, Set<int[]> alive) {
        alive.add(t);
        for (int m = 0; m < 3; m++) byEdge.put(dkey(t[m], t[(m + 1) % 3]), t);
    }

    /** Walks from a triangle toward point i; the triangle holding it, or null when the walk does not end. */
    private int[] locate(int[] from, int i, Map<Long, int[]> byEdge, int count) {
        int[] cur = from;
        for (int guard = 0; guard < 4 * count + 100; guard++) {
            boolean moved = false;
            for (int m = 0; m < 3 && !moved; m++) {
                int a = cur[m], b = cur[(m + 1) % 3];
                if (orient(a, b, i) < 0) {
                    int[] nb = byEdge.get(dkey(b, a));
                    if (nb != null) {
                        cur = nb;
                        moved = true;
                    }
                }
            }
            if (!moved) return cur;
        }
        return null;
    }

    private double inCircle(int[] t, Point2d p) {
        Point2d a = d_points.get(t[0]), b = d_points.get(t[1]), c = d_points.get(t[2]);
        return GeomTests.incircle(a.x, a.y, b.x, b.y, c.x, c.y, p.x, p.y);
    }

    private Map<Long, List<int[]>> edgeMap() {
        Map<Long, List<int[]>> map = new HashMap<>();
        for (int[] t : d_tris)
            for (int m = 0; m < 3; m++) map.computeIfAbsent(key(t[m], t[(m + 1) % 3]), k -> new ArrayList<>(2)).add(t);
        return map;
    }

    private static int third(int[] t, int a, int b) {
        for (int v : t) if (v != a && v != b) return v;
        return -1;
    }

    /** True when segments a-b and c-d cross at a point inside both. */
    private boolean crosses(int a, int b, int c, int d) {
        if (a == c || a == d || b == c || b == d) return false;
        double o1 = orient(a, b, c), o2 = orient(a, b, d), o3 = orient(c, d, a), o4 = orient(c, d, b);
        return o1 * o2 < 0 && o3 * o4 < 0;
    }

    /** Flips the edge u-v shared by two triangles to p-q; false when their quad is not convex. */
    private boolean flip(Map<Long, List<int[]>> map, int u, int v) {
        List<int[]> ts = map.get(key(u, v));
        if (ts == null || ts.size() != 2) return false;
        int[] t1 = ts.get(0), t2 = ts.get(1);
        int p = third(t1, u, v), q = third(t2, u, v);
        if (!(orient(p, q, u) * orient(p, q, v) < 0 && orient(u, v, p) * orient(u, v, q) < 0)) return false;
        d_tris.remove(t1);
        d_tris.remove(t2);
        int[] n1 = orient(p, q, u) > 0 ? new int[] { p, q, u } : new int[] { q, p, u };
        int[] n2 = orient(p, q, v) > 0 ? new int[] { p, q, v } : new int[] { q, p, v };
        d_tris.add(n1);
        d_tris.add(n2);
        for (int[] t : new int[][] { t1, t2 })
            for (int m = 0; m < 3; m++) {
                List<int[]> l = map.get(key(t[m], t[(m + 1) % 3]));
                if (l != null) l.remove(t);
            }
        for (int[] t : new int[][] { n1, n2 })
            for (int m = 0; m < 3; m++) map.computeIfAbsent(key(t[m], t[(m + 1) % 3]), k -> new ArrayList<>(2)).add(t);
        return true;
    }

    /** Makes a-b an edge of the triangulation by flipping the edges that cross it. */
    private boolean recover(Map<Long, List<int[]>> map, int a, int b) {
        List<int[]> has = map.get(key(a, b));
        if (has != null && !has.isEmpty()) return true;
        // a point lying on the open segment splits the constraint in two
        Point2d pa = d_points.get(a), pb = d_points.get(b);
        for (int i = 0; i < d_points.size(); i++) {
            if (i == a || i == b) continue;
            Point2d pi = d_points.get(i);
            if (orient(a, b, i) == 0 && (pi.x - pa.x) * (pb.x - pi.x) + (pi.y - pa.y) * (pb.y - pi.y) > 0)
                return recover(map, a, i) & recover(map, i, b);
        }
        Deque<int[]> crossing = new ArrayDeque<>();
        for (Map.Entry<Long, List<int[]>> en : map.entrySet()) {
            if (en.getValue().isEmpty()) continue;
            long k = en.getKey();
            int u = (int) (k >> 32), v = (int) k;
            if (crosses(a, b, u, v)) crossing.add(new int[] { u, v });
        }
        int guard = crossing.size() * crossing.size() * 4 + 100;
        while (!crossing.isEmpty() && guard-- > 0) {
            int[] e = crossing.poll();
            List<int[]> ts = map.get(key(e[0], e[1]));
            if (ts == null || ts.size() != 2) continue;
            int p = third(ts.get(0), e[0], e[1]), q = third(ts.get(1), e[0], e[1]);
            if (!flip(map, e[0], e[1])) {
                crossing.add(e);
                continue;
            }
            if (crosses(a, b, p, q)) crossing.add(new int[] { p, q });
        }
        List<int[]> done = map.get(key(a, b));
        return done != null && !done.isEmpty();
    }

    /** Flips unconstrained edges until every one is locally Delaunay. */
    private void lawson() {
        boolean changed = true;
        int guard = 50;
        while (changed && guard-- > 0) {
            changed = false;
            Map<Long, List<int[]>> map = edgeMap();
            for (long k : new ArrayList<>(map.keySet())) {
                if (d_constrained.contains(k)) continue;
                List<int[]> ts = map.get(k);
                if (ts == null || ts.size() != 2) continue;
                int u = (int) (k >> 32), v = (int) k;
                int[] t1 = ts.get(0);
                int q = third(ts.get(1), u, v);
                if (inCircle(t1, d_points.get(q)) > 0 && flip(map, u, v)) changed = true;
            }
        }
    }
}
