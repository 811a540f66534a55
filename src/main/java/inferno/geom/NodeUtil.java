package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.TriInterpolator3d;

/**
 * Fine triangulations of a room and the fields computed on them: distances from the room's
 * doors and the directions that lead away from (or towards) them.
 */
public final class NodeUtil
{
	private NodeUtil() {}

	/** Refinement stops at this many triangles. */
	static final int MAX_TRIS = 200000;

	/** A room's triangulation. */
	public static class TriangulateResult
	{
		public final ConnectedMesh mesh;
		/** The vertices on each door of the room. */
		public final Map<ANode, List<ConnectedMesh.Vertex>> doorVerts;
		/** The data of edge n of triangle t (from verts[n] to verts[n+1]) at t.id * 3 + n. */
		public final EdgeData[] triEdgeData;

		public TriangulateResult(ConnectedMesh mesh, Map<ANode, List<ConnectedMesh.Vertex>> doorVerts, EdgeData[] triEdgeData)
		{
			this.mesh = mesh;
			this.doorVerts = doorVerts;
			this.triEdgeData = triEdgeData;
		}
	}

	private static long key(int a, int b)
	{
		// Edge key that ignores order, with the smaller index in the high word: key(5, 2) ==
		// key(2, 5) == 8589934597.
		return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
	}

	/**
	 * Triangulates the room's mesh, splitting triangles (longest edge first, keeping the mesh
	 * conforming) until none is larger than maxArea. Edges on the outline keep the data of the
	 * mesh edges they lie on; edges of the room's outline that are not doors count as
	 * boundaries.
	 */
	public static TriangulateResult triangulate(ANode node, double maxArea)
	{
		final EdgeData internal = new EdgeData();
		final EdgeData boundary = new EdgeData(null, EdgeData.EDGE_BOUNDARY);

		List<Point3d> pts = new ArrayList<>();
		// Identity map: distinct Vertex objects at equal coordinates get separate indices.
		Map<Vertex, Integer> vix = new IdentityHashMap<>();
		List<int[]> tris = new ArrayList<>();
		Map<Long, EdgeData> edgeData = new HashMap<>();
		Map<Long, List<Integer>> edgeTris = new HashMap<>();

		for (Tri tri : node.getMesh())
		{
			int[] t = new int[3];
			for (int m = 0; m < 3; m++)
				t[m] = vix.computeIfAbsent(tri.v[m], v -> {
					pts.add(new Point3d(v.p));
					return pts.size() - 1;
				});
			for (WingedEdgeUse eu : tri.eu)
			{
				if (eu == null) continue;
				WingedEdge w = eu.wedge;
				Integer a = vix.get(w.v1()), b = vix.get(w.v2());
				if (a == null || b == null) continue;
				// Internal edges keep their data; outline edges keep theirs unless it is
				// EDGE_NORMAL, which is replaced by the shared boundary marker.
				EdgeData ed = w.isInternal() ? w.data
						: (w.data.type != EdgeData.EDGE_NORMAL ? w.data : boundary);
				edgeData.put(key(a, b), ed);
			}
			addTri(tris, edgeTris, t);
		}

		// refine: longest edge bisection (Rivara)
		Deque<Integer> work = new ArrayDeque<>();
		for (int i = 0; i < tris.size(); i++) work.add(i);
		// The size counts removed (null) slots too.
		while (!work.isEmpty() && tris.size() < MAX_TRIS)
		{
			int ti = work.poll();
			int[] t = tris.get(ti);
			// A null slot was already split; a maxArea of 0, below 0 or NaN turns refinement off.
			if (t == null || !(maxArea > 0) || area(pts, t) <= maxArea) continue;
			List<Integer> created = new ArrayList<>();
			bisect(ti, pts, tris, edgeTris, edgeData, internal, created, 0);
			// Halves are queued again, since each split only halves the area: area 4 with maxArea
			// 1 needs two rounds.
			work.addAll(created);
		}

		// build the connected mesh
		List<int[]> alive = new ArrayList<>();
		// Dropping dead slots renumbers the triangles; triEdgeData and the ConnectedMesh ids use
		// the new numbers.
		for (int[] t : tris) if (t != null) alive.add(t);
		ConnectedMesh.Vertex[] verts = new ConnectedMesh.Vertex[pts.size()];
		for (int i = 0; i < verts.length; i++) verts[i] = new ConnectedMesh.Vertex(i, pts.get(i));
		Map<Long, ConnectedMesh.Edge> edges = new LinkedHashMap<>();
		ConnectedMesh.Tri[] ctris = new ConnectedMesh.Tri[alive.size()];
		EdgeData[] triEdgeData = new EdgeData[alive.size() * 3];
		Map<Integer, List<ConnectedMesh.Tri>> vertTris = new HashMap<>();
		for (int i = 0; i < ctris.length; i++)
		{
			int[] t = alive.get(i);
			ConnectedMesh.Edge[] tedges = new ConnectedMesh.Edge[3];
			for (int n = 0; n < 3; n++)
			{
				int a = t[n], b = t[(n + 1) % 3];
				// An edge's id is its insertion position, which matches its place in the array
				// built from edges.values().
				tedges[n] = edges.computeIfAbsent(key(a, b), k -> new ConnectedMesh.Edge(edges.size(), verts[a], verts[b]));
				EdgeData ed = edgeData.get(key(a, b));
				// Edges with no recorded data, such as inner edges made by splitting, count as
				// internal.
				triEdgeData[i * 3 + n] = ed != null ? ed : internal;
			}
			ConnectedMesh.Tri ct = new ConnectedMesh.Tri(i, new ConnectedMesh.Vertex[] { verts[t[0]], verts[t[1]], verts[t[2]] }, tedges);
			ctris[i] = ct;
			for (int n = 0; n < 3; n++)
			{
				ConnectedMesh.Edge e = tedges[n];
				// the triangle lies on the left of an edge running the same way as its winding
				if (e.n1 == ct.verts[n]) e.t1 = ct;
				else e.t2 = ct;
				vertTris.computeIfAbsent(t[n], k -> new ArrayList<>()).add(ct);
			}
		}
		for (ConnectedMesh.Vertex v : verts)
		{
			List<ConnectedMesh.Tri> vt = vertTris.get(v.id);
			v.tris = vt == null ? new ConnectedMesh.Tri[0] : vt.toArray(new ConnectedMesh.Tri[0]);
		}
		ConnectedMesh mesh = new ConnectedMesh(verts, edges.values().toArray(new ConnectedMesh.Edge[0]), ctris);

		Map<ANode, Set<ConnectedMesh.Vertex>> doorSets = new LinkedHashMap<>();
		for (Map.Entry<Long, EdgeData> entry : edgeData.entrySet())
		{
			EdgeData ed = entry.getValue();
			// Only door edges into another node are kept; a door naming this node, or no node, is
			// skipped.
			if (!ed.isDoor() || ed.node == null || ed.node == node) continue;
			ConnectedMesh.Edge e = edges.get(entry.getKey());
			if (e == null) continue;
			// The set drops vertices shared by adjacent door edges; order follows HashMap
			// iteration, not position along the door.
			Set<ConnectedMesh.Vertex> set = doorSets.computeIfAbsent(ed.node, d -> new LinkedHashSet<>());
			set.add(e.n1);
			set.add(e.n2);
		}
		Map<ANode, List<ConnectedMesh.Vertex>> doorVerts = new LinkedHashMap<>();
		for (Map.Entry<ANode, Set<ConnectedMesh.Vertex>> entry : doorSets.entrySet())
			doorVerts.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		return new TriangulateResult(mesh, doorVerts, triEdgeData);
	}

	private static void addTri(List<int[]> tris, Map<Long, List<Integer>> edgeTris, int[] t)
	{
		int ix = tris.size();
		tris.add(t);
		for (int n = 0; n < 3; n++)
			edgeTris.computeIfAbsent(key(t[n], t[(n + 1) % 3]), k -> new ArrayList<>(2)).add(ix);
	}

	private static void removeTri(List<int[]> tris, Map<Long, List<Integer>> edgeTris, int ix)
	{
		int[] t = tris.get(ix);
		for (int n = 0; n < 3; n++)
		{
			List<Integer> list = edgeTris.get(key(t[n], t[(n + 1) % 3]));
			if (list != null) list.remove(Integer.valueOf(ix));
		}
		// The slot is nulled, not removed, so the indices of other triangles stay valid.
		tris.set(ix, null);
	}

	private static double area(List<Point3d> pts, int[] t)
	{
		return Util.triArea(pts.get(t[0]), pts.get(t[1]), pts.get(t[2]));
	}

	/** Index n of the longest edge (t[n], t[n+1]); ties go to the lower edge key. */
	private static int longest(List<Point3d> pts, int[] t)
	{
		int best = 0;
		double bestLen = -1;
		long bestKey = Long.MAX_VALUE;
		for (int n = 0; n < 3; n++)
		{
			int a = t[n], b = t[(n + 1) % 3];
			double len = pts.get(a).distanceSquared(pts.get(b));
			long k = key(a, b);
			// Breaking ties by key makes both triangles on an equal-length edge agree, and the
			// check in bisect relies on that.
			if (len > bestLen || (len == bestLen && k < bestKey))
			{
				best = n;
				bestLen = len;
				bestKey = k;
			}
		}
		return best;
	}

	/** Splits triangle ti at the midpoint of its longest edge, first splitting its neighbor as needed. */
	private static void bisect(int ti, List<Point3d> pts, List<int[]> tris, Map<Long, List<Integer>> edgeTris,
			Map<Long, EdgeData> edgeData, EdgeData internal, List<Integer> created, int depth)
	{
		int[] t = tris.get(ti);
		if (t == null) return;
		int n = longest(pts, t);
		int a = t[n], b = t[(n + 1) % 3];
		long ek = key(a, b);
		// make the neighbor across the edge share it as its longest edge
		for (int guard = 0; guard < 64 && depth < 64; guard++)
		{
			int nb = neighbor(edgeTris, ek, ti);
			if (nb < 0) break;
			int[] nt = tris.get(nb);
			int nn = longest(pts, nt);
			if (key(nt[nn], nt[(nn + 1) % 3]) == ek) break;
			bisect(nb, pts, tris, edgeTris, edgeData, internal, created, depth + 1);
		}
		// ti may already have been split during the recursion, as the neighbor of a neighbor.
		if (tris.get(ti) == null) return;
		Point3d pa = pts.get(a), pb = pts.get(b);
		pts.add(new Point3d((pa.x + pb.x) / 2, (pa.y + pb.y) / 2, (pa.z + pb.z) / 2));
		int m = pts.size() - 1;
		// Both halves inherit the edge's data, so door and boundary marks survive; the new inner
		// edge m-r gets none.
		EdgeData ed = edgeData.remove(ek);
		if (ed != null)
		{
			edgeData.put(key(a, m), ed);
			edgeData.put(key(m, b), ed);
		}
		int nb = neighbor(edgeTris, ek, ti);
		for (int side : nb >= 0 ? new int[] { ti, nb } : new int[] { ti })
		{
			int[] st = tris.get(side);
			int k = 0;
			while (k < 2 && key(st[k], st[(k + 1) % 3]) != ek) k++;
			int p = st[k], q = st[(k + 1) % 3], r = st[(k + 2) % 3];
			removeTri(tris, edgeTris, side);
			// Both halves keep the winding of the original triangle.
			addTri(tris, edgeTris, new int[] { p, m, r });
			created.add(tris.size() - 1);
			addTri(tris, edgeTris, new int[] { m, q, r });
			created.add(tris.size() - 1);
		}
	}

	private static int neighbor(Map<Long, List<Integer>> edgeTris, long ek, int ti)
	{
		List<Integer> list = edgeTris.get(ek);
		if (list == null) return -1;
		for (int t : list) if (t != ti) return t;
		return -1;
	}

	// ---- fields ----

	/** Shortest distances along mesh edges from the source vertices to every vertex (infinite if unreachable). */
	private static double[] edgeDistances(ConnectedMesh mesh, Collection<ConnectedMesh.Vertex> sources)
	{
		double[] dist = new double[mesh.verts.length];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		Map<Integer, List<ConnectedMesh.Edge>> vertEdges = new HashMap<>();
		for (ConnectedMesh.Edge e : mesh.edges)
		{
			vertEdges.computeIfAbsent(e.n1.id, k -> new ArrayList<>()).add(e);
			vertEdges.computeIfAbsent(e.n2.id, k -> new ArrayList<>()).add(e);
		}
		// Dijkstra with lazy deletion: entries are {distance, vertex id}, and a stale entry is
		// skipped when it is popped.
		PriorityQueue<double[]> open = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
		for (ConnectedMesh.Vertex v : sources)
		{
			dist[v.id] = 0;
			open.add(new double[] { 0, v.id });
		}
		while (!open.isEmpty())
		{
			double[] cur = open.poll();
			int vid = (int) cur[1];
			if (cur[0] > dist[vid]) continue;
			for (ConnectedMesh.Edge e : vertEdges.getOrDefault(vid, List.of()))
			{
				ConnectedMesh.Vertex o = e.n1.id == vid ? e.n2 : e.n1;
				// Edge length is measured in 3D, so sloped edges count their full length.
				double d = cur[0] + e.n1.p.distance(e.n2.p);
				if (d < dist[o.id])
				{
					dist[o.id] = d;
					open.add(new double[] { d, o.id });
				}
			}
		}
		return dist;
	}

	/** Distances over the mesh from the door's vertices. */
	public static ValueFld getNodeDoorDistances(int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo,
			List<ConnectedMesh.Vertex> doorVerts)
	{
		double[] dist = edgeDistances(mesh, doorVerts);
		return new ValueFld(id, mesh, triInfo, new ValueFld.ArrayVals(dist), ValueFld.calcBounds(dist));
	}

	/** The lowest value of the fields at each vertex, or null if there are no fields. */
	public static ValueFld getMinValues(int id, Collection<ValueFld> fields)
	{
		if (fields.isEmpty()) return null;
		ValueFld first = fields.iterator().next();
		// All fields must share the first field's mesh, whose vertex count sets the array size.
		double[] vals = new double[first.mesh.verts.length];
		Arrays.fill(vals, Double.POSITIVE_INFINITY);
		for (ValueFld f : fields)
			for (int i = 0; i < vals.length; i++)
				vals[i] = Math.min(vals[i], f.vertVals.applyAsDouble(i));
		return new ValueFld(id, first.mesh, first.triInfo, new ValueFld.ArrayVals(vals), ValueFld.calcBounds(vals));
	}

	/**
	 * The direction (in XY, unit length) in which the values grow in each triangle: away from
	 * the doors for a distance field. Triangles whose values differ by less than tol, or that
	 * have no finite values, get the mean direction of their neighbors, or none.
	 */
	public static VectorFld calcMaxDistVectorFld(ConnectedMesh mesh, TriInterpolator3d[] triInfo, ValueFld dists, double tol)
	{
		Vector3d[] vecs = new Vector3d[mesh.tris.length];
		boolean[] flat = new boolean[mesh.tris.length];
		for (ConnectedMesh.Tri tri : mesh.tris)
		{
			double v1 = dists.vertVals.applyAsDouble(tri.verts[0].id);
			double v2 = dists.vertVals.applyAsDouble(tri.verts[1].id);
			double v3 = dists.vertVals.applyAsDouble(tri.verts[2].id);
			Vector3d g = new Vector3d();
			if (Double.isFinite(v1) && Double.isFinite(v2) && Double.isFinite(v3))
			{
				g = triInfo[tri.id].gradient(v1, v2, v3);
				// Height is dropped so that directions lie in XY.
				g.z = 0;
			}
			double spread = Math.max(v1, Math.max(v2, v3)) - Math.min(v1, Math.min(v2, v3));
			// !(spread >= tol) is also true for NaN, for example when infinite values give inf -
			// inf.
			flat[tri.id] = !(spread >= tol) || g.lengthSquared() == 0;
			if (g.lengthSquared() > 0) g.normalize();
			vecs[tri.id] = g;
		}
		// flat triangles take the direction of their sloped neighbors
		for (ConnectedMesh.Tri tri : mesh.tris)
		{
			if (!flat[tri.id]) continue;
			Vector3d sum = new Vector3d();
			for (int n = 0; n < 3; n++)
			{
				ConnectedMesh.Tri adj = tri.adj(n);
				// Only sloped neighbors are read, so the result does not depend on visiting order;
				// a flat triangle with none keeps its own vector.
				if (adj != null && !flat[adj.id]) sum.add(vecs[adj.id]);
			}
			if (sum.lengthSquared() > 0)
			{
				sum.normalize();
				vecs[tri.id] = sum;
			}
		}
		return new VectorFld(mesh, vecs);
	}

	/**
	 * The direction (in XY, unit length) towards the nearest of the sink vertices in each
	 * triangle; zero everywhere when there are no sinks.
	 */
	public static VectorFld calcSinkVectorFld(ConnectedMesh mesh, TriInterpolator3d[] triInfo, List<ConnectedMesh.Vertex> sinks)
	{
		Vector3d[] vecs = new Vector3d[mesh.tris.length];
		if (sinks.isEmpty())
		{
			for (int i = 0; i < vecs.length; i++) vecs[i] = new Vector3d();
			return new VectorFld(mesh, vecs);
		}
		double[] dist = edgeDistances(mesh, sinks);
		ValueFld fld = new ValueFld(-1, mesh, triInfo, new ValueFld.ArrayVals(dist), ValueFld.calcBounds(dist));
		// With tol 0, only triangles with equal values or no gradient are flat.
		VectorFld away = calcMaxDistVectorFld(mesh, triInfo, fld, 0);
		for (int i = 0; i < vecs.length; i++)
		{
			vecs[i] = new Vector3d(away.triVecs[i]);
			// Negated because distances grow away from the sinks, so the result points toward the
			// nearest one.
			vecs[i].negate();
		}
		return new VectorFld(mesh, vecs);
	}
}
