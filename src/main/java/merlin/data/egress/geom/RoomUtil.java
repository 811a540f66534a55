package merlin.data.egress.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.INameGenerator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.ITest;

/** Clean-up and analysis of room floor geometry. */
public final class RoomUtil {

	/** Clean-up: remove faces without area. */
	public static final int CLEAN_EMPTY_FACES = 1;
	/** Clean-up: remove edges that border no face. */
	public static final int CLEAN_DANGLING_EDGES = 2;
	/** Clean-up: make every face face up. */
	public static final int CLEAN_FACE_ORIENT = 4;
	/** Clean-up: remove vertices used by nothing, and extra vertices joining two unused edges in line. */
	public static final int CLEAN_UNUSED_VERTS = 8;
	/** Clean-up: remove edges between two faces of the same plane, joining the faces. */
	public static final int CLEAN_INTERNAL_EDGES = 16;
	/** Clean-up: remove edges shorter than the model tolerance that border no face. */
	public static final int CLEAN_SHORT_EDGES = 32;

	/**
	 * Faces whose absolute area is below this count as empty.
	 */
	private static final double AREA_TOL = 1e-9;

	private RoomUtil() {
	}

	/** Cleans a copy of the model (the model itself is not changed). */
	public static Model cleanup(Model model, int options, Predicate<? super Edge> inUseEdges) {
		return cleanup(model, options, inUseEdges, false);
	}

	/**
	 * Cleans room geometry; edges accepted by <code>inUseEdges</code> (those doors are attached to)
	 * are never removed.
	 * @param options CLEAN_* flags
	 * @param inPlace change the given model instead of a copy
	 * @return the cleaned model
	 */
	public static Model cleanup(Model model, int options, Predicate<? super Edge> inUseEdges, boolean inPlace) {
		// Works on a clone unless in place, so the caller's model is left alone.
		Model m = inPlace ? model : model.clone();
		// Steps run in a fixed order whatever flags are set; empty faces go first so later steps
		// never see them.
		if ((options & CLEAN_EMPTY_FACES) != 0) {
			for (Face f : m.getFaces())
				if (Math.abs(f.getArea()) < AREA_TOL)
					m.deleteFace(f, false, false);
		}
		// Orienting comes before the internal edge step, because samePlane rejects coplanar faces
		// with opposite normals.
		if ((options & CLEAN_FACE_ORIENT) != 0)
			ensureProperFaceOrient(m);
		if ((options & CLEAN_INTERNAL_EDGES) != 0) {
			for (Edge e : m.getEdges()) {
				// Only edges between exactly two faces; in-use edges stay even between coplanar
				// faces.
				if (inUseEdges.test(e) || e.faces.size() != 2)
					continue;
				Face f1 = e.faces.get(0), f2 = e.faces.get(1);
				// f1 != f2 skips an edge that borders the same face on both sides.
				if (f1 != f2 && samePlane(f1, f2))
					m.deleteEdge(e, false);
			}
		}
		if ((options & (CLEAN_DANGLING_EDGES | CLEAN_SHORT_EDGES)) != 0) {
			for (Edge e : m.getEdges()) {
				// Only faceless edges, and never in-use ones.
				if (!e.faces.isEmpty() || inUseEdges.test(e))
					continue;
				// With only CLEAN_SHORT_EDGES set, just edges shorter than Model.TOL go;
				// CLEAN_DANGLING_EDGES removes every faceless edge.
				if ((options & CLEAN_DANGLING_EDGES) != 0 || e.length() < Model.TOL)
					m.deleteEdge(e, false);
			}
		}
		if ((options & CLEAN_UNUSED_VERTS) != 0) {
			m.optimize();
			// This may return a new model, so even in place the result can differ from the model
			// passed in.
			m = removeExtraVerts(m, inUseEdges);
		}
		return m;
	}

	/**
	 * The model rebuilt without its extra vertices: those with two edges only, both unused, in line,
	 * with the same groups and faces. The model itself is returned when it has none.
	 */
	private static Model removeExtraVerts(Model m, Predicate<? super Edge> inUseEdges) {
		Set<Vertex> extra = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Vertex v : m.getVerts()) {
			// Only vertices where exactly two edges meet.
			if (v.edges.size() != 2)
				continue;
			Edge e1 = v.edges.get(0), e2 = v.edges.get(1);
			Vector3d d1 = new Vector3d(), d2 = new Vector3d(), c = new Vector3d();
			d1.sub(e1.other(v).loc, v.loc);
			d2.sub(e2.other(v).loc, v.loc);
			c.cross(d1, d2);
			// d1·d2 < 0 means the edges leave in opposite directions; |c| = |d1||d2|·sinθ, so this
			// requires sinθ ≤ Model.TOL.
			if (!inUseEdges.test(e1) && !inUseEdges.test(e2) && d1.dot(d2) < 0 && c.length() <= Model.TOL * d1.length() * d2.length()
					&& Arrays.equals(e1.groups, e2.groups) && new HashSet<>(e1.faces).equals(new HashSet<>(e2.faces)))
				extra.add(v);
		}
		if (extra.isEmpty())
			return m;
		// Faces are rebuilt from their loops without the extra vertices, so the two edges at each
		// become one.
		Model r = new Model();
		for (Face f : m.getFaces()) {
			List<Point3d[]> loops = new ArrayList<>();
			List<int[]> edgeGroups = new ArrayList<>();
			for (FaceLoop l : f.edgeLoops) {
				List<Point3d> pts = new ArrayList<>();
				for (EdgeUse eu : l.edges) {
					// Each edge use adds its start point with its edge's groups; merged edges keep
					// their groups because both had equal groups.
					if (!extra.contains(eu.v1())) {
						pts.add(eu.v1().loc);
						edgeGroups.add(eu.edge.groups);
					}
				}
				loops.add(pts.toArray(new Point3d[0]));
			}
			r.addPolygonFace(f.plane, loops.toArray(new Point3d[0][]), f.groups.clone(), edgeGroups, null);
		}
		List<Vertex> kept = new ArrayList<>(m.getVerts());
		kept.removeAll(extra);
		// Faceless edges and the remaining vertices are carried over.
		r.add(Collections.emptyList(), m.getEdges(e -> e.faces.isEmpty()), kept);
		return r;
	}

	private static boolean samePlane(Face f1, Face f2) {
		double dot = f1.plane.getNormal().dot(f2.plane.getNormal());
		// Normals must point the same way, not just be parallel.
		if (dot < 1 - 1e-9)
			return false;
		// With matching normals, one point of f2 within Model.TOL of f1's plane puts both faces in
		// the same plane.
		Point3d p = f2.getLoopPoints().get(0)[0];
		return Math.abs(f1.plane.distance(p)) < Model.TOL;
	}

	/**
	 * Turns faces that face down so that they face up.
	 * @return true when a face was turned
	 */
	public static boolean ensureProperFaceOrient(Model model) {
		boolean changed = false;
		for (Face f : model.getFaces()) {
			// Vertical faces (normal z = 0) are left as they are.
			if (f.plane.getNormal().z < 0) {
				f.flipOrient();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The connected pieces of the model (faces joined by shared edges that are not boundary edges,
	 * group 1: a boundary added across a room splits it), each as its own model.
	 */
	public static List<Model> separate(Model model) {
		List<Face> faces = model.getFaces();
		// With zero or one face, the model itself is returned, not a copy.
		if (faces.size() <= 1)
			return Collections.singletonList(model);
		Set<Face> left = new LinkedHashSet<>(faces);
		List<List<Face>> pieces = new ArrayList<>();
		// Flood fill from any face not yet taken; each pass collects one piece.
		while (!left.isEmpty()) {
			Face start = left.iterator().next();
			left.remove(start);
			List<Face> piece = new ArrayList<>();
			Deque<Face> open = new ArrayDeque<>();
			open.add(start);
			while (!open.isEmpty()) {
				Face f = open.removeFirst();
				piece.add(f);
				// Group 1 (boundary) edges do not join faces, so a boundary drawn across a room
				// splits it.
				for (FaceLoop l : f.edgeLoops)
					for (EdgeUse eu : l.edges)
						for (Face n : eu.edge.partOfGroup(1) ? Collections.<Face>emptyList() : eu.edge.faces)
							if (left.remove(n))
								open.add(n);
			}
			pieces.add(piece);
		}
		// A single piece returns the model itself.
		if (pieces.size() == 1)
			return Collections.singletonList(model);
		List<Model> result = new ArrayList<>(pieces.size());
		for (List<Face> piece : pieces) {
			Model m = new Model();
			// Only faces are copied; faceless edges and loose vertices are not carried into the
			// pieces.
			m.add(piece, Collections.<Edge>emptyList(), Collections.<Vertex>emptyList());
			result.add(m);
		}
		return result;
	}

	/** True when two faces of the model cover the same floor area. */
	public static boolean overlapsSelf(Model model) {
		List<Face> faces = model.getFaces();
		for (int i = 0; i < faces.size(); i++) {
			Face f1 = faces.get(i);
			AABox b1 = f1.getBounds();
			for (int j = i + 1; j < faces.size(); j++) {
				Face f2 = faces.get(j);
				// A cheap bounds check before the point tests.
				if (!b1.intersects(f2.getBounds(), Model.TOL))
					continue;
				// Tested both ways: a small face inside a large one is only found from the small
				// face's point.
				if (insideOf(model, f1, f2) || insideOf(model, f2, f1))
					return true;
			}
		}
		return false;
	}

	/** True when an inner point of face a lies inside face b. */
	private static boolean insideOf(Model model, Face a, Face b) {
		Point3d p = model.findPointInFace(a);
		// The point must also lie in b's plane within Model.TOL, so faces on other levels do not
		// count.
		return p != null && Math.abs(b.plane.distance(p)) < Model.TOL
				&& model.testPointOnFace(b, p) == Model.FaceClassify.INSIDE;
	}

	/**
	 * Names the pieces a room was split into: the first keeps the room's name, the others get new
	 * names.
	 */
	public static void assignSeparatedProps(List<EgressRoom> pieces, INameGenerator nameGen) {
		// Starts at 1, so the first piece keeps its name; an empty or single list changes nothing.
		for (int i = 1; i < pieces.size(); i++)
			pieces.get(i).setName(nameGen.nextName());
	}

	/** The boundary segments (walls) of the room whose bounds pass the test. */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> test) {
		List<LineSeg> result = new ArrayList<>();
		for (LineSeg seg : GeomUtil.convertToLineSegs(0.0, room.getGeom().flatten().getLocalGeom())) {
			// A segment is kept when its bounding box passes the test.
			if (test.test(seg.getBoundingBox(new AABox())).positive)
				result.add(seg);
		}
		return result;
	}
}
