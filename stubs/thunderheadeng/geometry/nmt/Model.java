// Small replacement of the vendor class thunderheadeng.geometry.nmt.Model, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;

/**
 * Non-manifold model of planar faces, edges and vertices, each tagged with group ids. Adding faces
 * or edges keeps the model an arrangement: coplanar faces that overlap are cut into regions whose
 * groups are the union of the faces covering them, edges that cross faces split them, and faces
 * that meet other faces are cut along their line of intersection.
 */
public class Model implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Distance below which points are the same. */
    public static final double TOL = 1.0e-6;

    /** Where a point lies against a face. */
    public enum FaceClassify {
        INSIDE(false), ON_EDGE(false), ON_VERTEX(false), OUTSIDE(true);

        public final boolean outside;
        /** True when the point is on the face: inside it or on its boundary. */
        public final boolean on;

        FaceClassify(boolean outside) { this.outside = outside; this.on = !outside; }
    }

    /** The faces, edges and vertices of one group. */
    public static class Group implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int id;
        public final List<Face> faces = new ArrayList<>();
        public final List<Edge> edges = new ArrayList<>();
        public final List<Vertex> verts = new ArrayList<>();

        public Group(int id) { this.id = id; }
    }

    private ArrayList<Face> d_faces = new ArrayList<>();
    private ArrayList<Edge> d_edges = new ArrayList<>();
    private ArrayList<Vertex> d_verts = new ArrayList<>();

    public Model() {}

    // ------------------------------------------------------------------ queries

    public List<Face> getFaces() { return new ArrayList<>(d_faces); }
    public List<Edge> getEdges() { return new ArrayList<>(d_edges); }
    public List<Vertex> getVerts() { return new ArrayList<>(d_verts); }

    public List<Face> getFaces(int group) { return getFaces(f -> f.partOfGroup(group)); }
    public List<Edge> getEdges(int group) { return getEdges(e -> e.partOfGroup(group)); }
    public List<Vertex> getVerts(int group) { return getVerts(v -> v.partOfGroup(group)); }

    public List<Face> getFaces(Predicate<Face> filter) {
        List<Face> r = new ArrayList<>();
        for (Face f : d_faces) if (filter.test(f)) r.add(f);
        return r;
    }

    public List<Edge> getEdges(Predicate<Edge> filter) {
        List<Edge> r = new ArrayList<>();
        for (Edge e : d_edges) if (filter.test(e)) r.add(e);
        return r;
    }

    public List<Vertex> getVerts(Predicate<Vertex> filter) {
        List<Vertex> r = new ArrayList<>();
        for (Vertex v : d_verts) if (filter.test(v)) r.add(v);
        return r;
    }

    public Group getGroup(int id) {
        return getGroup(id, true, true, true);
    }

    public Group getGroup(int id, boolean faces, boolean edges, boolean verts) {
        Group g = new Group(id);
        if (faces) g.faces.addAll(getFaces(id));
        if (edges) g.edges.addAll(getEdges(id));
        if (verts) g.verts.addAll(getVerts(id));
        return g;
    }

    public AABox getBoundingBox() {
        AABox b = new AABox();
        for (Vertex v : d_verts) b.add(v.loc);
        return b;
    }

    public List<Face> findFaces(ITest<AABox> test) {
        return getFaces(f -> test.test(f.getBounds()) != Containment.OUTSIDE);
    }

    public List<Edge> findEdge(ITest<AABox> test) {
        return getEdges(e -> test.test(new AABox(e.v1.loc, e.v2.loc)) != Containment.OUTSIDE);
    }

    public List<Edge> findEdges(ITest<AABox> test) {
        return findEdge(test);
    }

    public List<Vertex> findVerts(ITest<AABox> test) {
        return getVerts(v -> test.test(new AABox(v.loc)) != Containment.OUTSIDE);
    }

    /** True when the points are the same within the model tolerance. */
    public static boolean compare(Point3d p1, Point3d p2) {
        return p1.distanceSquared(p2) <= TOL * TOL;
    }

    /** Classifies a point (taken to lie in the face's plane) against the face. */
    public FaceClassify testPointOnFace(Face face, Point3d p) {
        for (FaceLoop l : face.edgeLoops)
            for (EdgeUse eu : l.edges) if (compare(eu.edge.v1.loc, p) || compare(eu.edge.v2.loc, p)) return FaceClassify.ON_VERTEX;
        for (FaceLoop l : face.edgeLoops)
            for (EdgeUse eu : l.edges)
                if (Inter3D.distSqToNearestPtOnLineSeg(eu.edge.v1.loc, eu.edge.v2.loc, p) <= TOL * TOL) return FaceClassify.ON_EDGE;
        Frame fr = new Frame(face.plane);
        return Triangulation.inside(fr.loops2(face.getLoopPoints()), fr.to2(p)) ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
    }

    /** The face the point lies on (inside preferred over its boundary), or null. */
    public Face findFace(Point3d p) {
        Pair<Face, FaceClassify> r = findFace(p, NmtUtil.acceptPointsOnFace());
        return r == null ? null : r.v1;
    }

    /** The face the point lies on with where it lies, among classifications the filter accepts; null if none. */
    public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> filter) {
        Pair<Face, FaceClassify> best = null;
        for (Face f : findFaces(new AABox(p.x - TOL, p.y - TOL, p.z - TOL, p.x + TOL, p.y + TOL, p.z + TOL))) {
            if (Math.abs(f.plane.distance(p)) > TOL) continue;
            FaceClassify fc = testPointOnFace(f, p);
            if (!filter.test(fc)) continue;
            if (fc == FaceClassify.INSIDE) return new Pair<>(f, fc);
            if (best == null) best = new Pair<>(f, fc);
        }
        return best;
    }

    /** A point strictly inside the face, or null when none is found. */
    public Point3d findPointInFace(Face face) {
        Frame fr = new Frame(face.plane);
        Point2d p = interiorPoint(fr.loops2(face.getLoopPoints()));
        return p == null ? null : fr.to3(p);
    }

    /** A random point of the face, uniform over its area; null when the face cannot be triangulated. */
    public Point3d findRandomPointInFace(Face face, Random rand) {
        Triangulation t = face.triangulate(Face.NO_REFINEMENT);
        if (t.tris.length == 0) return null;
        double total = 0;
        double[] acc = new double[t.tris.length / 3];
        for (int m = 0; m < acc.length; m++) {
            Point3d a = t.verts[t.tris[3 * m]], b = t.verts[t.tris[3 * m + 1]], c = t.verts[t.tris[3 * m + 2]];
            total += Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length() / 2;
            acc[m] = total;
        }
        double r = rand.nextDouble() * total;
        int m = 0;
        while (m < acc.length - 1 && acc[m] < r) m++;
        Point3d a = t.verts[t.tris[3 * m]], b = t.verts[t.tris[3 * m + 1]], c = t.verts[t.tris[3 * m + 2]];
        double u = rand.nextDouble(), v = rand.nextDouble();
        if (u + v > 1) { u = 1 - u; v = 1 - v; }
        return new Point3d(a.x + (b.x - a.x) * u + (c.x - a.x) * v, a.y + (b.y - a.y) * u + (c.y - a.y) * v,
                a.z + (b.z - a.z) * u + (c.z - a.z) * v);
    }

    /** True when the point lies on a face, or inside the solid the faces bound (ray parity). */
    public boolean contains(Point3d p) {
        if (findFace(p, NmtUtil.acceptPointsOnFace()) != null) return true;
        AABox b = getBoundingBox();
        if (!b.isValid() || !b.contains(p, TOL)) return false;
        Vector3d dir = new Vector3d(0.5773, 0.5774, 0.5775);
        int crossings = 0;
        for (Face f : d_faces) {
            Pair<Double, FaceClassify>[] is = isect(new LineSeg3D(p, Util3D.linePoint(p, dir, 1)), f, NmtUtil.acceptPointsOnFace(), TOL);
            for (Pair<Double, FaceClassify> i : is) if (i.v1 > TOL) crossings++;
        }
        return crossings % 2 == 1;
    }

    /** Where the (straight) curve's line meets the face: {curve parameter, classification} for the classifications
     *  the filter accepts. */
    @SuppressWarnings("unchecked")
    public Pair<Double, FaceClassify>[] isect(IParametric3D curve, Face face, Predicate<FaceClassify> filter, double eps) {
        Point3d p0 = curve.get(0);
        Vector3d dir = curve.getTangent(0);
        double t = Inter3D.linePlaneIntersectionT(p0, dir, face.plane, 1e-12);
        if (Double.isNaN(t)) return new Pair[0];
        Point3d ip = Util3D.linePoint(p0, dir, t);
        FaceClassify fc = testPointOnFace(face, ip);
        if (!filter.test(fc)) return new Pair[0];
        return new Pair[] { new Pair<>(t, fc) };
    }

    // ------------------------------------------------------------------ building

    /** Adds a straight or curved edge (as a straight edge between its ends). */
    public void addEdge(int groupid, IParametric3D curve) {
        addEdges(groupid, Collections.singletonList(curve));
    }

    public void addEdges(int groupid, Collection<? extends IParametric3D> curves) {
        List<Seg> segs = new ArrayList<>();
        for (IParametric3D c : curves) {
            Point3d a = c.get(0), b = c.get(1);
            if (!compare(a, b)) segs.add(new Seg(a, b, new int[] { groupid }));
        }
        build(Collections.emptyList(), segs);
    }

    public boolean addPolygonFace(int groupid, Plane3d plane, Point3d[] pts) {
        return addPolygonFace(plane, new Point3d[][] { pts }, new int[] { groupid }, null, null);
    }

    /** Adds a face with its loops (outer first), face groups, and optionally groups for each edge in loop order. */
    public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] groups, List<int[]> edgeGroups, List<?> vertGroups) {
        if (plane == null) return false;
        NewFace nf = new NewFace(plane, groups);
        int ei = 0;
        for (Point3d[] loop : loops) {
            List<Point3d> l = new ArrayList<>();
            for (int m = 0; m < loop.length; m++) {
                if (!l.isEmpty() && compare(l.get(l.size() - 1), loop[m])) continue;
                l.add(loop[m]);
            }
            while (l.size() > 1 && compare(l.get(0), l.get(l.size() - 1))) l.remove(l.size() - 1);
            if (l.size() >= 3) nf.loops.add(l.toArray(new Point3d[l.size()]));
            if (edgeGroups != null) for (int m = 0; m < loop.length; m++) {
                int[] eg = ei < edgeGroups.size() ? edgeGroups.get(ei) : groups;
                ei++;
                nf.edgeGroups.add(new Seg(loop[m], loop[(m + 1) % loop.length], eg));
            }
        }
        if (nf.loops.isEmpty() || polyArea(nf) <= TOL * TOL) return false;
        build(Collections.singletonList(nf), Collections.emptyList());
        return true;
    }

    /** Adds a face bounded by closed chains of the curves (straight edges between their ends). */
    public boolean addFace(int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary) {
        List<Point3d[]> loops = chain(boundary);
        if (loops.isEmpty()) return false;
        return addPolygonFace(plane, loops.toArray(new Point3d[loops.size()][]), new int[] { groupid }, null, null);
    }

    /** Adds a face bounded by closed chains of the curves, with face groups and the groups of each curve's edge. */
    public boolean addFace(Plane3d plane, Collection<? extends IParametric3D> boundary, int[] groups, List<int[]> edgeGroups,
            List<?> vertGroups) {
        List<Point3d[]> loops = chain(boundary);
        if (loops.isEmpty() || plane == null) return false;
        NewFace nf = new NewFace(plane, groups);
        nf.loops.addAll(loops);
        int m = 0;
        for (IParametric3D c : boundary) {
            int[] eg = edgeGroups != null && m < edgeGroups.size() ? edgeGroups.get(m) : groups;
            nf.edgeGroups.add(new Seg(c.get(0), c.get(1), eg));
            m++;
        }
        if (polyArea(nf) <= TOL * TOL) return false;
        build(Collections.singletonList(nf), Collections.emptyList());
        return true;
    }

    /** Splits every edge longer than maxLength into equal pieces no longer than it. */
    public void divideEdges(double maxLength) {
        if (!(maxLength > 0)) return;
        d_vertGrid = null;
        for (Edge e : new ArrayList<>(d_edges)) {
            double len = e.length();
            int n = (int) Math.ceil(len / maxLength - 1e-9);
            if (n <= 1) continue;
            List<Vertex> pts = new ArrayList<>();
            for (int k = 1; k < n; k++) {
                Vertex v = vertexAt(Util3D.linesegPoint(e.v1.loc, e.v2.loc, (double) k / n));
                v.addGroups(e.groups);
                pts.add(v);
            }
            splitEdgesAt(pts);
        }
    }

    /** Adds a copy of a face (of this or another model) with its own groups. */
    public boolean addFace(Face face) {
        return addFace(face, face.groups);
    }

    /** Adds a copy of a face with the given groups. */
    public boolean addFace(Face face, int[] groups) {
        List<int[]> eg = new ArrayList<>();
        for (FaceLoop l : face.edgeLoops) for (EdgeUse eu : l.edges) eg.add(eu.edge.groups);
        List<Point3d[]> loops = face.getLoopPoints();
        return addPolygonFace(face.plane, loops.toArray(new Point3d[loops.size()][]), groups.clone(), eg, null);
    }

    /** Adds copies of faces, edges (Edge) and vertices (Vertex) of another model. */
    public void add(Collection<Face> faces, List<?> edges, List<?> verts) {
        List<NewFace> nfs = new ArrayList<>();
        for (Face f : faces) {
            NewFace nf = new NewFace(f.plane, f.groups.clone());
            for (Point3d[] l : f.getLoopPoints()) if (l.length >= 3) nf.loops.add(l);
            for (FaceLoop l : f.edgeLoops) for (EdgeUse eu : l.edges) nf.edgeGroups.add(new Seg(eu.v1().loc, eu.v2().loc, eu.edge.groups));
            if (!nf.loops.isEmpty()) nfs.add(nf);
        }
        List<Seg> segs = new ArrayList<>();
        for (Object o : edges) if (o instanceof Edge) segs.add(new Seg(((Edge) o).v1.loc, ((Edge) o).v2.loc, ((Edge) o).groups.clone()));
        build(nfs, segs);
        d_vertGrid = null;
        for (Object o : verts) if (o instanceof Vertex) vertexAt(((Vertex) o).loc).addGroups(((Vertex) o).groups);
    }

    /** Adds everything of another model. */
    public void merge(Model other) {
        add(other.d_faces, other.d_edges, other.d_verts);
    }

    /** Removes a face; its edges (and then vertices) left unused are removed too when asked. */
    public void deleteFace(Face face, boolean deleteEdges, boolean deleteVerts) {
        if (!d_faces.remove(face)) return;
        Set<Edge> touched = new LinkedHashSet<>();
        for (FaceLoop l : face.edgeLoops) for (EdgeUse eu : l.edges) {
            eu.edge.faces.remove(face);
            touched.add(eu.edge);
        }
        for (Vertex v : d_verts) if (v.face == face) v.face = null;
        if (deleteEdges) {
            for (Edge e : touched) if (!e.faces.contains(face) && e.faces.isEmpty()) removeEdge(e, deleteVerts);
        }
    }

    /** Removes an edge; the faces on its sides become one face (with the groups of both). */
    public void deleteEdge(Edge edge, boolean deleteVerts) {
        d_vertGrid = null;
        if (!d_edges.contains(edge)) return;
        List<Face> faces = new ArrayList<>(new LinkedHashSet<>(edge.faces));
        if (faces.isEmpty()) {
            removeEdge(edge, deleteVerts);
            return;
        }
        rebuildPlanes(faces, Collections.emptyList(), Collections.singleton(edge));
        if (d_edges.contains(edge) && edge.faces.isEmpty()) removeEdge(edge, deleteVerts);
        if (deleteVerts) removeUnusedVerts();
    }

    /** Compacts the model: drops vertices used by nothing and trims its storage. */
    public void optimize() {
        removeUnusedVerts();
        d_faces.trimToSize();
        d_edges.trimToSize();
        d_verts.trimToSize();
    }

    /** Moves everything by the matrix (a mirroring matrix keeps faces counter-clockwise about their normals). */
    public void transform(ITransform xform, Matrix4d m) {
        d_vertGrid = null;
        for (Vertex v : d_verts) {
            Point3d np = Util3D.xform(m, v.loc);
            v.loc = np;
        }
        for (Edge e : d_edges) e.curve = new LineSeg3D(e.v1.loc, e.v2.loc);
        boolean mirror = det3(m) < 0;
        for (Face f : d_faces) {
            Plane3d p = f.plane.transformBy(m);
            f.plane = mirror ? p.negate() : p;
        }
    }

    private static double det3(Matrix4d m) {
        return m.m00 * (m.m11 * m.m22 - m.m12 * m.m21) - m.m01 * (m.m10 * m.m22 - m.m12 * m.m20) + m.m02 * (m.m10 * m.m21 - m.m11 * m.m20);
    }

    @Override
    public Model clone() {
        Model c = new Model();
        Map<Vertex, Vertex> vm = new IdentityHashMap<>();
        Map<Edge, Edge> em = new IdentityHashMap<>();
        Map<Face, Face> fm = new IdentityHashMap<>();
        for (Vertex v : d_verts) {
            Vertex nv = new Vertex(new Point3d(v.loc));
            nv.groups = v.groups.clone();
            vm.put(v, nv);
            c.d_verts.add(nv);
        }
        for (Edge e : d_edges) {
            Edge ne = new Edge(vm.get(e.v1), vm.get(e.v2));
            ne.curve = e.curve;
            if (e.curve instanceof LineSeg3D) ne.curve = new LineSeg3D(ne.v1.loc, ne.v2.loc);
            ne.groups = e.groups.clone();
            ne.v1.edges.add(ne);
            ne.v2.edges.add(ne);
            em.put(e, ne);
            c.d_edges.add(ne);
        }
        for (Face f : d_faces) {
            Face nf = new Face(new Plane3d(f.plane));
            nf.groups = f.groups.clone();
            for (FaceLoop l : f.edgeLoops) {
                FaceLoop nl = new FaceLoop();
                for (EdgeUse eu : l.edges) nl.edges.add(new EdgeUse(em.get(eu.edge), eu.orient));
                nf.edgeLoops.add(nl);
            }
            fm.put(f, nf);
            c.d_faces.add(nf);
        }
        for (Edge e : d_edges) for (Face f : e.faces) em.get(e).faces.add(fm.get(f));
        for (Vertex v : d_verts) if (v.face != null) vm.get(v).face = fm.get(v.face);
        return c;
    }

    // ------------------------------------------------------------------ internals: topology

    /** Grid of the vertices by location (cells of GRID), built when needed; vertex locations may be changed from
     *  outside, so it is rebuilt at the start of each change of the model. */
    private transient Map<Long, List<Vertex>> d_vertGrid;
    private static final double GRID = 1.0e-3;

    private static long cell(double x, double y, double z) {
        long ix = (long) Math.floor(x / GRID), iy = (long) Math.floor(y / GRID), iz = (long) Math.floor(z / GRID);
        return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
    }

    private Map<Long, List<Vertex>> vertGrid() {
        if (d_vertGrid == null) {
            d_vertGrid = new HashMap<>();
            for (Vertex v : d_verts) d_vertGrid.computeIfAbsent(cell(v.loc.x, v.loc.y, v.loc.z), k -> new ArrayList<>(1)).add(v);
        }
        return d_vertGrid;
    }

    private Vertex vertexAt(Point3d p) {
        Map<Long, List<Vertex>> grid = vertGrid();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    List<Vertex> l = grid.get(cell(p.x + dx * GRID, p.y + dy * GRID, p.z + dz * GRID));
                    if (l != null) for (Vertex v : l) if (compare(v.loc, p)) return v;
                }
        Vertex v = new Vertex(new Point3d(p));
        d_verts.add(v);
        grid.computeIfAbsent(cell(p.x, p.y, p.z), k -> new ArrayList<>(1)).add(v);
        return v;
    }

    private Edge edgeBetween(Vertex a, Vertex b) {
        for (Edge e : a.edges) if ((e.v1 == a && e.v2 == b) || (e.v1 == b && e.v2 == a)) return e;
        Edge e = new Edge(a, b);
        a.edges.add(e);
        b.edges.add(e);
        d_edges.add(e);
        return e;
    }

    private void removeEdge(Edge e, boolean deleteVerts) {
        d_edges.remove(e);
        e.v1.edges.remove(e);
        e.v2.edges.remove(e);
        if (deleteVerts) {
            d_vertGrid = null;
            for (Vertex v : new Vertex[] { e.v1, e.v2 }) if (v.edges.isEmpty() && v.face == null) d_verts.remove(v);
        }
    }

    private void removeUnusedVerts() {
        d_vertGrid = null;
        d_verts.removeIf(v -> v.edges.isEmpty() && v.face == null);
    }

    /** Splits every edge passing through one of the vertices (not at its ends), in every face loop using it. */
    private void splitEdgesAt(Collection<Vertex> verts) {
        splitEdgesAt(verts, null);
    }

    /** splitEdgesAt, leaving out edges lying in the plane (already split there). */
    private void splitEdgesAt(Collection<Vertex> verts, Plane3d skipPlane) {
        if (verts.isEmpty()) return;
        AABox vb = new AABox();
        for (Vertex v : verts) vb.add(v.loc);
        List<Edge> candidates = new ArrayList<>();
        for (Edge e : d_edges) {
            if (skipPlane != null && onPlane(skipPlane, e.v1.loc) && onPlane(skipPlane, e.v2.loc)) continue;
            if (vb.intersects(new AABox(e.v1.loc, e.v2.loc), TOL)) candidates.add(e);
        }
        if (candidates.isEmpty()) return;
        Set<Edge> dead = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (Vertex v : new LinkedHashSet<>(verts)) {
            for (int ci = 0; ci < candidates.size(); ci++) {
                Edge e = candidates.get(ci);
                if (dead.contains(e)) continue;
                if (e.v1 == v || e.v2 == v || compare(e.v1.loc, v.loc) || compare(e.v2.loc, v.loc)) continue;
                if (!new AABox(e.v1.loc, e.v2.loc).contains(v.loc, TOL)) continue;
                if (Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, v.loc) > TOL * TOL) continue;
                Edge e1 = edgeBetween(e.v1, v), e2 = edgeBetween(v, e.v2);
                e1.addGroups(e.groups);
                e2.addGroups(e.groups);
                for (Face f : new LinkedHashSet<>(e.faces)) {
                    for (FaceLoop l : f.edgeLoops) {
                        for (int m = 0; m < l.edges.size(); m++) {
                            EdgeUse eu = l.edges.get(m);
                            if (eu.edge != e) continue;
                            EdgeUse u1 = new EdgeUse(e1, true), u2 = new EdgeUse(e2, true);
                            if (eu.orient) {
                                l.edges.set(m, u1);
                                l.edges.add(m + 1, u2);
                            } else {
                                l.edges.set(m, u2.reverse());
                                l.edges.add(m + 1, u1.reverse());
                            }
                            m++;
                        }
                    }
                    e1.faces.add(f);
                    e2.faces.add(f);
                }
                d_edges.remove(e);
                e.v1.edges.remove(e);
                e.v2.edges.remove(e);
                dead.add(e);
                candidates.add(e1);
                candidates.add(e2);
            }
        }
    }

    // ------------------------------------------------------------------ internals: arrangement

    /** A face to add: plane, point loops, groups, and groups of its boundary edges. */
    private static final class NewFace {
        final Plane3d plane;
        final int[] groups;
        final List<Point3d[]> loops = new ArrayList<>();
        final List<Seg> edgeGroups = new ArrayList<>();

        NewFace(Plane3d plane, int[] groups) {
            this.plane = plane;
            this.groups = groups;
        }
    }

    /** A straight segment with groups. */
    private static final class Seg {
        final Point3d a, b;
        final int[] groups;
        final boolean wire;

        Seg(Point3d a, Point3d b, int[] groups) { this(a, b, groups, true); }

        Seg(Point3d a, Point3d b, int[] groups, boolean wire) {
            this.a = a;
            this.b = b;
            this.groups = groups;
            this.wire = wire;
        }
    }

    private static double polyArea(NewFace nf) {
        Vector3d n = nf.plane.getNormal();
        if (n.lengthSquared() == 0) return 0;
        n.normalize();
        double a = 0;
        for (Point3d[] l : nf.loops) a += Math.abs(Util3D.newellNormal(Arrays.asList(l)).dot(n)) * 0.5;
        return a;
    }

    /** Chains curves into closed loops of their end points. */
    private static List<Point3d[]> chain(Collection<? extends IParametric3D> curves) {
        List<Point3d[]> segs = new ArrayList<>();
        for (IParametric3D c : curves) {
            Point3d a = c.get(0), b = c.get(1);
            if (!compare(a, b)) segs.add(new Point3d[] { a, b });
        }
        List<Point3d[]> loops = new ArrayList<>();
        while (!segs.isEmpty()) {
            List<Point3d> loop = new ArrayList<>();
            Point3d[] s = segs.remove(0);
            loop.add(s[0]);
            Point3d cur = s[1];
            while (!compare(cur, loop.get(0))) {
                loop.add(cur);
                Point3d[] next = null;
                for (Point3d[] t : segs) {
                    if (compare(t[0], cur)) { next = t; break; }
                    if (compare(t[1], cur)) { next = new Point3d[] { t[1], t[0] }; segs.remove(t); segs.add(0, next); break; }
                }
                if (next == null) break;
                segs.remove(next);
                cur = next[1];
            }
            if (loop.size() >= 3) loops.add(loop.toArray(new Point3d[loop.size()]));
        }
        return loops;
    }

    /** The local 2D frame of a plane. */
    private static final class Frame {
        final Plane3d plane;
        final Matrix4d wl, lw;

        Frame(Plane3d plane) {
            this.plane = plane;
            wl = Util.getWorldToLocalXform(plane);
            lw = Util.getLocalToWorldXform(plane);
        }

        Point2d to2(Point3d p) {
            Point3d q = new Point3d(p);
            wl.transform(q);
            return new Point2d(q.x, q.y);
        }

        Point3d to3(Point2d p) {
            Point3d q = new Point3d(p.x, p.y, 0);
            lw.transform(q);
            return q;
        }

        List<Point2d[]> loops2(List<Point3d[]> loops) {
            List<Point2d[]> r = new ArrayList<>();
            for (Point3d[] l : loops) {
                Point2d[] l2 = new Point2d[l.length];
                for (int m = 0; m < l.length; m++) l2[m] = to2(l[m]);
                r.add(l2);
            }
            return r;
        }
    }

    /** Plane with a unit normal whose largest component is positive. */
    private static Plane3d canonical(Plane3d p) {
        Plane3d n = p.normalize();
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        double big = ax >= ay && ax >= az ? n.x : (ay >= az ? n.y : n.z);
        return big < 0 ? n.negate() : n;
    }

    private static boolean coplanar(Plane3d canon, Face f) {
        Plane3d c = canonical(f.plane);
        if (Math.abs(c.x * canon.x + c.y * canon.y + c.z * canon.z) < 1 - 1e-9) return false;
        for (Point3d[] l : f.getLoopPoints()) for (Point3d p : l) if (Math.abs(canon.distance(p)) > TOL) return false;
        return true;
    }

    private static boolean onPlane(Plane3d canon, Point3d p) {
        return Math.abs(canon.distance(p)) <= TOL;
    }

    /** Adds new faces and segments, then rebuilds every plane they touch as an arrangement. */
    private void build(List<NewFace> newFaces, List<Seg> segs) {
        d_vertGrid = null;
        List<Face> affected = new ArrayList<>();
        List<Plane3d> planes = new ArrayList<>();
        for (NewFace nf : newFaces) addPlane(planes, canonical(nf.plane));
        List<Seg> allSegs = new ArrayList<>(segs);
        // lines where new faces meet other faces
        for (int i = 0; i < newFaces.size(); i++) {
            NewFace a = newFaces.get(i);
            for (Face f : d_faces) crossSegs(a.plane, a.loops, a.groups, f.plane, f.getLoopPoints(), f.groups, allSegs);
            for (int j = i + 1; j < newFaces.size(); j++) {
                NewFace b = newFaces.get(j);
                crossSegs(a.plane, a.loops, a.groups, b.plane, b.loops, b.groups, allSegs);
            }
        }
        for (Seg s : allSegs)
            for (Face f : d_faces) {
                Plane3d c = canonical(f.plane);
                if (onPlane(c, s.a) && onPlane(c, s.b) && coplanar(c, f)) addPlane(planes, c);
            }
        List<Seg> loose = new ArrayList<>();
        for (Seg s : allSegs) {
            boolean inPlane = false;
            for (Plane3d c : planes) inPlane |= onPlane(c, s.a) && onPlane(c, s.b);
            if (!inPlane) loose.add(s);
        }
        AABox region = new AABox();
        for (NewFace nf : newFaces) for (Point3d[] l : nf.loops) region.add(l);
        for (Seg s : allSegs) region.add(s.a, s.b);
        rebuild(planes, region, newFaces, allSegs, Collections.emptySet());
        List<Vertex> newVerts = new ArrayList<>();
        for (Seg s : loose) {
            Vertex a = vertexAt(s.a), b = vertexAt(s.b);
            if (a == b) continue;
            Edge e = edgeBetween(a, b);
            e.addGroups(s.groups);
            a.addGroups(s.groups);
            b.addGroups(s.groups);
            newVerts.add(a);
            newVerts.add(b);
        }
        splitEdgesAt(newVerts);
    }

    private static void addPlane(List<Plane3d> planes, Plane3d c) {
        for (Plane3d p : planes) if (p.epsilonEquals(c, 1e-9)) return;
        planes.add(c);
    }

    /** Rebuilds the planes of the faces, leaving out the skipped edges. */
    private void rebuildPlanes(List<Face> faces, List<Seg> segs, Set<Edge> skip) {
        List<Plane3d> planes = new ArrayList<>();
        AABox region = new AABox();
        for (Face f : faces) {
            addPlane(planes, canonical(f.plane));
            region.add(f.getBounds());
        }
        rebuild(planes, region, Collections.emptyList(), segs, skip);
    }

    /** Segments where two planar polygons (loops with groups) overlap along their planes' line. */
    private static void crossSegs(Plane3d pa, List<Point3d[]> la, int[] ga, Plane3d pb, List<Point3d[]> lb, int[] gb, List<Seg> out) {
        Vector3d na = pa.normalize().getNormal(), nb = pb.normalize().getNormal();
        Vector3d dir = Util3D.cross(na, nb);
        if (dir.length() < 1e-9) return;
        AABox ba = new AABox(), bb = new AABox();
        for (Point3d[] l : la) ba.add(l);
        for (Point3d[] l : lb) bb.add(l);
        if (!ba.intersects(bb, TOL)) return;
        dir.normalize();
        // a point on both planes
        Plane3d a = pa.normalize(), b = pb.normalize();
        Vector3d c1 = Util3D.scale(Util3D.cross(nb, dir), -a.w), c2 = Util3D.scale(Util3D.cross(dir, na), -b.w);
        Point3d p0 = new Point3d(c1.x + c2.x, c1.y + c2.y, c1.z + c2.z);
        // break the line where it crosses either polygon's edges, keep the pieces inside both
        List<Double> ts = new ArrayList<>();
        breakpoints(p0, dir, la, ts);
        breakpoints(p0, dir, lb, ts);
        Collections.sort(ts);
        Frame fa = new Frame(pa), fb = new Frame(pb);
        List<Point2d[]> la2 = fa.loops2(la), lb2 = fb.loops2(lb);
        int[] groups = NmtUtil.union(ga, gb);
        double start = Double.NaN, end = Double.NaN;
        for (int m = 0; m + 1 < ts.size(); m++) {
            double t0 = ts.get(m), t1 = ts.get(m + 1);
            if (t1 - t0 <= TOL) continue;
            Point3d mid = Util3D.linePoint(p0, dir, (t0 + t1) / 2);
            boolean in = insideOrOn(la2, la, fa.to2(mid), mid) && insideOrOn(lb2, lb, fb.to2(mid), mid);
            if (in && !Double.isNaN(end) && Math.abs(end - t0) <= TOL) {
                end = t1;
            } else if (in) {
                if (!Double.isNaN(start)) out.add(new Seg(Util3D.linePoint(p0, dir, start), Util3D.linePoint(p0, dir, end), groups, false));
                start = t0;
                end = t1;
            }
        }
        if (!Double.isNaN(start)) out.add(new Seg(Util3D.linePoint(p0, dir, start), Util3D.linePoint(p0, dir, end), groups, false));
    }

    private static boolean insideOrOn(List<Point2d[]> loops2, List<Point3d[]> loops, Point2d p2, Point3d p) {
        for (Point3d[] l : loops)
            for (int m = 0; m < l.length; m++) if (Inter3D.distSqToNearestPtOnLineSeg(l[m], l[(m + 1) % l.length], p) <= TOL * TOL) return true;
        return Triangulation.inside(loops2, p2);
    }

    /** Parameters where the line p0 + t*dir meets the loops' edges (both ends of edges lying on it). */
    private static void breakpoints(Point3d p0, Vector3d dir, List<Point3d[]> loops, List<Double> ts) {
        for (Point3d[] l : loops) {
            for (int m = 0; m < l.length; m++) {
                Point3d s = l[m], e = l[(m + 1) % l.length];
                if (Inter3D.distSqToNearestPtOnLine(p0, dir, s) <= TOL * TOL) ts.add(Util3D.tOnLine(p0, dir, s));
                double[] st = Inter3D.lineLineProximityT(p0, dir, s, Util3D.vector(s, e), 1e-12);
                if (st == null || st[1] < 0 || st[1] > 1) continue;
                if (Util3D.linePoint(p0, dir, st[0]).distance(Util3D.linesegPoint(s, e, st[1])) > TOL) continue;
                ts.add(st[0]);
            }
        }
    }

    /** One plane's input faces for the arrangement. */
    private static final class OldFace {
        final List<Point2d[]> loops;
        final int[] groups;
        final boolean sameOrient;
        final double[] box;
        Point2d interior;

        OldFace(List<Point2d[]> loops, int[] groups, boolean sameOrient) {
            this.loops = loops;
            this.groups = groups;
            this.sameOrient = sameOrient;
            this.box = box2(loops);
        }
    }

    /** {minx, miny, maxx, maxy} of the loops. */
    private static double[] box2(List<Point2d[]> loops) {
        double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (Point2d[] l : loops)
            for (Point2d p : l) {
                b[0] = Math.min(b[0], p.x);
                b[1] = Math.min(b[1], p.y);
                b[2] = Math.max(b[2], p.x);
                b[3] = Math.max(b[3], p.y);
            }
        return b;
    }

    private static boolean inBox(double[] b, Point2d p) {
        return p.x >= b[0] - TOL && p.x <= b[2] + TOL && p.y >= b[1] - TOL && p.y <= b[3] + TOL;
    }

    private void rebuild(List<Plane3d> planes, AABox region, List<NewFace> newFaces, List<Seg> segs, Set<Edge> skip) {
        Set<Edge> oldFaceEdges = new LinkedHashSet<>();
        for (Plane3d canon : planes) {
            Frame fr = new Frame(canon);
            List<OldFace> olds = new ArrayList<>();
            List<Face> replaced = new ArrayList<>();
            List<Seg> planeSegs = new ArrayList<>();
            for (Face f : d_faces) {
                if (!region.intersects(f.getBounds(), TOL) || !coplanar(canon, f)) continue;
                replaced.add(f);
                boolean same = f.plane.normalize().getNormal().dot(canon.getNormal()) > 0;
                olds.add(new OldFace(fr.loops2(f.getLoopPoints()), f.groups, same));
                for (FaceLoop l : f.edgeLoops)
                    for (EdgeUse eu : l.edges) {
                        oldFaceEdges.add(eu.edge);
                        if (!skip.contains(eu.edge)) planeSegs.add(new Seg(eu.edge.v1.loc, eu.edge.v2.loc, eu.edge.groups, false));
                    }
            }
            for (NewFace nf : newFaces) {
                if (!canonical(nf.plane).epsilonEquals(canon, 1e-9)) continue;
                boolean same = nf.plane.normalize().getNormal().dot(canon.getNormal()) > 0;
                olds.add(new OldFace(fr.loops2(nf.loops), nf.groups, same));
                List<Seg> given = nf.edgeGroups;
                for (Point3d[] l : nf.loops)
                    for (int m = 0; m < l.length; m++) {
                        Point3d a = l[m], b = l[(m + 1) % l.length];
                        int[] g = nf.groups;
                        for (Seg s : given) if ((compare(s.a, a) && compare(s.b, b)) || (compare(s.a, b) && compare(s.b, a))) g = s.groups;
                        planeSegs.add(new Seg(a, b, g, false));
                    }
            }
            for (Edge e : d_edges)
                if (e.faces.isEmpty() && !skip.contains(e) && onPlane(canon, e.v1.loc) && onPlane(canon, e.v2.loc)
                        && region.intersects(new AABox(e.v1.loc, e.v2.loc), TOL))
                    planeSegs.add(new Seg(e.v1.loc, e.v2.loc, e.groups, true));
            for (Seg s : segs) if (onPlane(canon, s.a) && onPlane(canon, s.b)) planeSegs.add(s);
            if (olds.isEmpty() && planeSegs.isEmpty()) continue;
            for (OldFace o : olds) o.interior = interiorPoint(o.loops);
            Arrangement arr = new Arrangement(fr, planeSegs);
            List<Region> regions = arr.regions(olds);
            // replace the plane's faces
            for (Face f : replaced) {
                d_faces.remove(f);
                for (FaceLoop l : f.edgeLoops) for (EdgeUse eu : l.edges) eu.edge.faces.remove(f);
            }
            List<Vertex> touchedVerts = new ArrayList<>();
            for (Region r : regions) {
                Plane3d fp = r.sameOrient ? canon : canon.negate();
                Face face = new Face(fp);
                face.groups = r.groups;
                for (int[] cycle : r.loops) {
                    int[] c = r.sameOrient ? cycle : reverse(cycle);
                    FaceLoop loop = new FaceLoop();
                    for (int m = 0; m < c.length; m++) {
                        Vertex a = vertexAt(arr.p3(c[m])), b = vertexAt(arr.p3(c[(m + 1) % c.length]));
                        Edge e = edgeBetween(a, b);
                        e.addGroups(arr.groups(c[m], c[(m + 1) % c.length]));
                        a.addGroups(face.groups);
                        touchedVerts.add(a);
                        loop.edges.add(new EdgeUse(e, e.v1 == a));
                        e.faces.add(face);
                    }
                    face.edgeLoops.add(loop);
                }
                d_faces.add(face);
            }
            for (int[] w : arr.wires()) {
                Vertex a = vertexAt(arr.p3(w[0])), b = vertexAt(arr.p3(w[1]));
                if (a == b) continue;
                Edge e = edgeBetween(a, b);
                e.addGroups(arr.groups(w[0], w[1]));
                touchedVerts.add(a);
                touchedVerts.add(b);
            }
            splitEdgesAt(touchedVerts, canon);
        }
        Set<Edge> live = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        live.addAll(d_edges);
        for (Edge e : oldFaceEdges) if (live.contains(e) && e.faces.isEmpty()) removeEdge(e, false);
        for (Edge e : skip) if (live.contains(e) && e.faces.isEmpty()) removeEdge(e, false);
        removeUnusedVerts();
    }

    private static int[] reverse(int[] c) {
        int[] r = new int[c.length];
        for (int m = 0; m < c.length; m++) r[m] = c[c.length - 1 - m];
        return r;
    }

    /** A region of a plane arrangement: node cycles (outer counter-clockwise first, holes clockwise). */
    private static final class Region {
        final List<int[]> loops = new ArrayList<>();
        int[] groups = new int[0];
        boolean sameOrient = true;
    }

    /** Signed area of a 2D loop. */
    private static double area(Point2d[] l) {
        double a = 0;
        for (int m = 0; m < l.length; m++) {
            Point2d p = l[m], q = l[(m + 1) % l.length];
            a += p.x * q.y - q.x * p.y;
        }
        return a / 2;
    }

    /** A point strictly inside the loops (even-odd), away from their edges; null when none is found. */
    static Point2d interiorPoint(List<Point2d[]> loops) {
        // candidates beside the longest edges first; the first one well clear of the boundary is taken
        List<Point2d[]> edges = new ArrayList<>();
        for (Point2d[] l : loops) for (int m = 0; m < l.length; m++) edges.add(new Point2d[] { l[m], l[(m + 1) % l.length] });
        edges.sort((x, y) -> Double.compare(y[0].distanceSquared(y[1]), x[0].distanceSquared(x[1])));
        Point2d best = null;
        double bestD = 0;
        int tried = 0;
        for (Point2d[] e : edges) {
            Point2d a = e[0], b = e[1];
            double len = a.distance(b);
            if (len <= TOL || ++tried > 24) break;
            double nx = -(b.y - a.y) / len, ny = (b.x - a.x) / len;
            for (double f : new double[] { 0.5, 0.25, 0.75 })
                for (double d : new double[] { len * 0.1, len * 0.01, TOL * 20 })
                    for (int side = -1; side <= 1; side += 2) {
                        Point2d p = new Point2d(a.x + (b.x - a.x) * f + nx * d * side, a.y + (b.y - a.y) * f + ny * d * side);
                        if (!Triangulation.inside(loops, p)) continue;
                        double clear = clearance(loops, p);
                        if (clear > bestD) {
                            bestD = clear;
                            best = p;
                        }
                        if (bestD >= d * 0.5 && bestD > TOL) return best;
                    }
        }
        return bestD > TOL ? best : null;
    }

    private static double clearance(List<Point2d[]> loops, Point2d p) {
        double d = Double.MAX_VALUE;
        for (Point2d[] l : loops)
            for (int m = 0; m < l.length; m++) {
                Point2d a = l[m], b = l[(m + 1) % l.length];
                d = Math.min(d, thunderheadeng.geometry.Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y));
            }
        return Math.sqrt(d);
    }

    /** Planar arrangement of segments: nodes, split edges with groups, and the bounded regions they enclose. */
    private static final class Arrangement {
        final Frame fr;
        final List<Point2d> nodes = new ArrayList<>();
        final List<Point3d> nodes3 = new ArrayList<>();
        final Map<Long, int[]> edgeGroups = new LinkedHashMap<>();
        final Map<Long, Boolean> edgeWire = new HashMap<>();
        final Map<Integer, List<Integer>> adj = new HashMap<>();
        final Set<Long> usedByRegion = new java.util.HashSet<>();

        Arrangement(Frame fr, List<Seg> segs) {
            this.fr = fr;
            int n = segs.size();
            int[] ia = new int[n], ib = new int[n];
            Point2d[] a2 = new Point2d[n], b2 = new Point2d[n];
            for (int m = 0; m < n; m++) {
                a2[m] = fr.to2(segs.get(m).a);
                b2[m] = fr.to2(segs.get(m).b);
                ia[m] = node(a2[m], segs.get(m).a);
                ib[m] = node(b2[m], segs.get(m).b);
            }
            // intersections
            List<List<double[]>> splits = new ArrayList<>();
            for (int m = 0; m < n; m++) splits.add(new ArrayList<>());
            Integer[] order = new Integer[n];
            for (int m = 0; m < n; m++) order[m] = m;
            Arrays.sort(order, (x, y) -> Double.compare(Math.min(a2[x].x, b2[x].x), Math.min(a2[y].x, b2[y].x)));
            for (int oi = 0; oi < n; oi++) {
                int i = order[oi];
                double maxx = Math.max(a2[i].x, b2[i].x) + TOL;
                for (int oj = oi + 1; oj < n; oj++) {
                    int j = order[oj];
                    if (Math.min(a2[j].x, b2[j].x) > maxx) break;
                    intersect(i, j, a2, b2, segs, splits);
                }
            }
            // nodes lying on segments
            Integer[] byX = new Integer[nodes.size()];
            for (int k = 0; k < byX.length; k++) byX[k] = k;
            Arrays.sort(byX, (x, y) -> Double.compare(nodes.get(x).x, nodes.get(y).x));
            double[] xs = new double[byX.length];
            for (int k = 0; k < byX.length; k++) xs[k] = nodes.get(byX[k]).x;
            for (int m = 0; m < n; m++) {
                if (ia[m] == ib[m]) continue;
                Point2d a = nodes.get(ia[m]), b = nodes.get(ib[m]);
                double len2 = a.distanceSquared(b);
                double lo = Math.min(a.x, b.x) - TOL, hi = Math.max(a.x, b.x) + TOL;
                double ylo = Math.min(a.y, b.y) - TOL, yhi = Math.max(a.y, b.y) + TOL;
                int first = Arrays.binarySearch(xs, lo);
                if (first < 0) first = -first - 1;
                while (first > 0 && xs[first - 1] >= lo) first--;
                for (int q = first; q < xs.length && xs[q] <= hi; q++) {
                    int k = byX[q];
                    if (nodes.get(k).y < ylo || nodes.get(k).y > yhi) continue;
                    if (k == ia[m] || k == ib[m]) continue;
                    Point2d p = nodes.get(k);
                    double t = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / len2;
                    if (t <= 0 || t >= 1) continue;
                    double qx = a.x + (b.x - a.x) * t - p.x, qy = a.y + (b.y - a.y) * t - p.y;
                    if (qx * qx + qy * qy <= TOL * TOL) splits.get(m).add(new double[] { t, k });
                }
            }
            for (int m = 0; m < n; m++) {
                if (ia[m] == ib[m]) continue;
                List<double[]> sp = splits.get(m);
                sp.sort((x, y) -> Double.compare(x[0], y[0]));
                int prev = ia[m];
                for (double[] s : sp) {
                    int k = (int) s[1];
                    if (k != prev) addEdge(prev, k, segs.get(m));
                    prev = k;
                }
                if (prev != ib[m]) addEdge(prev, ib[m], segs.get(m));
            }
        }

        private void intersect(int i, int j, Point2d[] a2, Point2d[] b2, List<Seg> segs, List<List<double[]>> splits) {
            Point2d a = a2[i], b = b2[i], c = a2[j], d = b2[j];
            double rx = b.x - a.x, ry = b.y - a.y, sx = d.x - c.x, sy = d.y - c.y;
            double den = rx * sy - ry * sx;
            double lr = Math.hypot(rx, ry), ls = Math.hypot(sx, sy);
            if (lr == 0 || ls == 0 || Math.abs(den) <= 1e-12 * lr * ls) return; // parallel: overlaps come from node-on-segment
            double t = ((c.x - a.x) * sy - (c.y - a.y) * sx) / den;
            double u = ((c.x - a.x) * ry - (c.y - a.y) * rx) / den;
            double et = TOL / lr, eu = TOL / ls;
            if (t < -et || t > 1 + et || u < -eu || u > 1 + eu) return;
            Point2d p = new Point2d(a.x + rx * t, a.y + ry * t);
            int k = node(p, null);
            if (t > et && t < 1 - et) splits.get(i).add(new double[] { t, k });
            if (u > eu && u < 1 - eu) splits.get(j).add(new double[] { u, k });
        }

        private final Map<Long, List<Integer>> grid = new HashMap<>();

        private static long cell2(double x, double y) {
            return ((long) Math.floor(x / GRID) * 73856093L) ^ ((long) Math.floor(y / GRID) * 19349663L);
        }

        private int node(Point2d p, Point3d p3) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    List<Integer> l = grid.get(cell2(p.x + dx * GRID, p.y + dy * GRID));
                    if (l != null) for (int m : l) if (nodes.get(m).distanceSquared(p) <= TOL * TOL) return m;
                }
            nodes.add(p);
            nodes3.add(p3 != null ? p3 : fr.to3(p));
            grid.computeIfAbsent(cell2(p.x, p.y), k -> new ArrayList<>(1)).add(nodes.size() - 1);
            return nodes.size() - 1;
        }

        private static long key(int a, int b) {
            int lo = Math.min(a, b), hi = Math.max(a, b);
            return ((long) lo << 32) | (hi & 0xffffffffL);
        }

        private void addEdge(int a, int b, Seg s) {
            long k = key(a, b);
            int[] g = edgeGroups.get(k);
            edgeGroups.put(k, g == null ? s.groups.clone() : NmtUtil.union(g, s.groups));
            edgeWire.merge(k, s.wire, (x, y) -> x || y);
            if (g == null) {
                adj.computeIfAbsent(a, x -> new ArrayList<>()).add(b);
                adj.computeIfAbsent(b, x -> new ArrayList<>()).add(a);
            }
        }

        Point3d p3(int node) { return nodes3.get(node); }

        int[] groups(int a, int b) {
            int[] g = edgeGroups.get(key(a, b));
            return g == null ? new int[0] : g;
        }

        /** Edges bordering no region that came from wire (face-less) segments. */
        List<int[]> wires() {
            List<int[]> r = new ArrayList<>();
            for (long k : edgeGroups.keySet())
                if (!usedByRegion.contains(k) && edgeWire.getOrDefault(k, false)) r.add(new int[] { (int) (k >> 32), (int) k });
            return r;
        }

        private double angle(int from, int to) {
            Point2d a = nodes.get(from), b = nodes.get(to);
            return Math.atan2(b.y - a.y, b.x - a.x);
        }

        List<Region> regions(List<OldFace> olds) {
            // sort neighbours counter-clockwise
            for (Map.Entry<Integer, List<Integer>> e : adj.entrySet()) {
                int v = e.getKey();
                e.getValue().sort((x, y) -> Double.compare(angle(v, x), angle(v, y)));
            }
            // trace cycles with the face on their left
            Set<Long> visited = new java.util.HashSet<>();
            List<int[]> pos = new ArrayList<>(), neg = new ArrayList<>();
            List<Point2d[]> posPts = new ArrayList<>();
            for (Map.Entry<Integer, List<Integer>> e : adj.entrySet()) {
                for (int w : e.getValue()) {
                    int u = e.getKey(), v = w;
                    if (visited.contains(dkey(u, v))) continue;
                    List<Integer> cyc = new ArrayList<>();
                    int su = u, sv = v, guard = 0;
                    do {
                        visited.add(dkey(u, v));
                        cyc.add(u);
                        List<Integer> nv = adj.get(v);
                        int idx = nv.indexOf(u);
                        int next = nv.get((idx - 1 + nv.size()) % nv.size());
                        u = v;
                        v = next;
                    } while (!(u == su && v == sv) && ++guard < 1000000);
                    int[] c = cyc.stream().mapToInt(Integer::intValue).toArray();
                    Point2d[] pts = pts(c);
                    if (area(pts) > TOL * TOL) {
                        pos.add(c);
                        posPts.add(pts);
                    } else {
                        neg.add(c);
                    }
                }
            }
            // attach holes to the smallest cycle containing them
            List<List<int[]>> holes = new ArrayList<>();
            for (int m = 0; m < pos.size(); m++) holes.add(new ArrayList<>());
            for (int[] h : neg) {
                Point2d[] hp = pts(h);
                int best = -1;
                double bestA = Double.MAX_VALUE;
                for (int m = 0; m < pos.size(); m++) {
                    if (sharesNode(pos.get(m), h)) continue;
                    if (!Triangulation.inside(Collections.singletonList(posPts.get(m)), hp[0])) continue;
                    double a = area(posPts.get(m));
                    if (a < bestA) {
                        bestA = a;
                        best = m;
                    }
                }
                if (best >= 0) holes.get(best).add(h);
            }
            List<Region> regions = new ArrayList<>();
            List<List<Point2d[]>> regionLoops = new ArrayList<>();
            for (int m = 0; m < pos.size(); m++) {
                Region r = new Region();
                r.loops.add(pos.get(m));
                r.loops.addAll(holes.get(m));
                List<Point2d[]> loops = new ArrayList<>();
                for (int[] l : r.loops) loops.add(pts(l));
                regions.add(r);
                regionLoops.add(loops);
            }
            // groups: faces covering a region's inner point, and faces whose inner point the region covers
            boolean[] isFace = new boolean[regions.size()];
            for (int m = 0; m < regions.size(); m++) {
                Region r = regions.get(m);
                Point2d ip = interiorPoint(regionLoops.get(m));
                if (ip == null) continue;
                boolean first = true;
                for (OldFace o : olds) {
                    if (!inBox(o.box, ip) || !Triangulation.inside(o.loops, ip)) continue;
                    r.groups = NmtUtil.union(r.groups, o.groups);
                    if (first) r.sameOrient = o.sameOrient;
                    first = false;
                    isFace[m] = true;
                }
            }
            List<double[]> regionBoxes = new ArrayList<>();
            for (List<Point2d[]> rl : regionLoops) regionBoxes.add(box2(rl));
            for (OldFace o : olds) {
                if (o.interior == null) continue;
                for (int m = 0; m < regions.size(); m++) {
                    if (!inBox(regionBoxes.get(m), o.interior) || !Triangulation.inside(regionLoops.get(m), o.interior)) continue;
                    Region r = regions.get(m);
                    if (!isFace[m]) r.sameOrient = o.sameOrient;
                    r.groups = NmtUtil.union(r.groups, o.groups);
                    isFace[m] = true;
                }
            }
            List<Region> faces = new ArrayList<>();
            for (int m = 0; m < regions.size(); m++) {
                if (!isFace[m]) continue;
                Region r = regions.get(m);
                faces.add(r);
                for (int[] l : r.loops) for (int k = 0; k < l.length; k++) usedByRegion.add(key(l[k], l[(k + 1) % l.length]));
            }
            return faces;
        }

        private static boolean sharesNode(int[] a, int[] b) {
            Set<Integer> s = new java.util.HashSet<>();
            for (int v : a) s.add(v);
            for (int v : b) if (s.contains(v)) return true;
            return false;
        }

        private Point2d[] pts(int[] c) {
            Point2d[] p = new Point2d[c.length];
            for (int m = 0; m < c.length; m++) p[m] = nodes.get(c[m]);
            return p;
        }

        private static long dkey(int a, int b) {
            return ((long) a << 32) | (b & 0xffffffffL);
        }
    }
}
