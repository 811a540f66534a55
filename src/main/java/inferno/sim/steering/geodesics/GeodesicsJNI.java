package inferno.sim.steering.geodesics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.vecmath.Point3d;

import inferno.sim.path.StringPull;

/**
 * Shortest paths over the surface of a triangle mesh, done in Java: an A* search over the
 * triangles (through the edges they share, never across the forced boundary edges), then the
 * funnel algorithm through the crossed edges. One mesh is kept for the process.
 */
public class GeodesicsJNI {

	private GeodesicsJNI() {}

	private static double[] s_points;
	private static int[] s_faces;
	/** for each face, the adjacent face across each of its three edges (-1: none) */
	private static int[][] s_adj;

	public static synchronized boolean isMeshCreated() {
		return s_faces != null;
	}

	/**
	 * @param points x, y, z of each vertex (by vertex id)
	 * @param faces the three vertex ids of each face (by face id)
	 * @param forcedBoundaryEdges pairs of vertex ids of the edges that may not be crossed
	 */
	public static synchronized void createMesh(double[] points, int[] faces, int[] forcedBoundaryEdges) {
		// Copies, so later changes to the caller's arrays do not alter the mesh.
		s_points = points.clone();
		s_faces = faces.clone();
		Set<Long> blocked = new HashSet<>();
		// A trailing unpaired id is ignored.
		for (int i = 0; i + 1 < forcedBoundaryEdges.length; i += 2)
			blocked.add(key(forcedBoundaryEdges[i], forcedBoundaryEdges[i + 1]));
		int nf = faces.length / 3;
		s_adj = new int[nf][3];
		Map<Long, Integer> edgeOwner = new HashMap<>();
		for (int[] a : s_adj)
			Arrays.fill(a, -1);
		for (int f = 0; f < nf; f++) {
			for (int e = 0; e < 3; e++) {
				int a = faces[3 * f + e], b = faces[3 * f + (e + 1) % 3];
				long k = key(a, b);
				// Blocked edges never get a neighbour, so the search cannot cross them.
				if (blocked.contains(k))
					continue;
				Integer other = edgeOwner.get(k);
				if (other == null) {
					// Stores face * 3 + edge. Example: face 5, edge 2 gives 17; 17 / 3 = 5 and 17
					// % 3 = 2.
					edgeOwner.put(k, f * 3 + e);
				} else {
					// A third face on the same edge links to the first owner, replacing that
					// owner's earlier neighbour.
					int of = other / 3, oe = other % 3;
					s_adj[f][e] = of;
					s_adj[of][oe] = f;
				}
			}
		}
	}

	private static long key(int a, int b) {
		int lo = Math.min(a, b), hi = Math.max(a, b);
		// The key does not depend on edge direction; masking keeps the sign of hi out of the low
		// bits.
		return ((long) lo << 32) | (hi & 0xffffffffL);
	}

	private static Point3d vert(int id) {
		return new Point3d(s_points[3 * id], s_points[3 * id + 1], s_points[3 * id + 2]);
	}

	private static Point3d center(int f) {
		Point3d c = new Point3d();
		for (int e = 0; e < 3; e++)
			c.add(vert(s_faces[3 * f + e]));
		c.scale(1.0 / 3);
		return c;
	}

	/**
	 * @return the path from the target back to the start (the target first), or just the two points
	 *         when no connection is found
	 */
	public static synchronized Point3d[] findPath(Point3d start, int startTriId, Point3d target, int targetTriId) {
		// No mesh, the same triangle, or a negative id gives the straight two-point path.
		if (s_faces == null || startTriId == targetTriId || startTriId < 0 || targetTriId < 0)
			return new Point3d[] { new Point3d(target), new Point3d(start) };
		int nf = s_faces.length / 3;
		double[] g = new double[nf];
		int[] from = new int[nf];
		Arrays.fill(g, Double.POSITIVE_INFINITY);
		Arrays.fill(from, -1);
		Point3d[] entry = new Point3d[nf];
		g[startTriId] = 0;
		entry[startTriId] = start;
		// Entries are {estimate, face id}; face ids are stored exactly as doubles.
		PriorityQueue<double[]> open = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
		open.add(new double[] { start.distance(target), startTriId });
		boolean found = false;
		while (!open.isEmpty()) {
			double[] top = open.poll();
			int f = (int) top[1];
			if (f == targetTriId) {
				found = true;
				break;
			}
			// Entries outdated by a cheaper route found later are skipped.
			if (top[0] > g[f] + entry[f].distance(target) + 1e-9)
				continue;
			for (int e = 0; e < 3; e++) {
				int n = s_adj[f][e];
				if (n < 0)
					continue;
				Point3d a = vert(s_faces[3 * f + e]), b = vert(s_faces[3 * f + (e + 1) % 3]);
				Point3d mid = new Point3d();
				mid.interpolate(a, b, 0.5);
				// Costs run from entry point to edge midpoint; the funnel pass below straightens
				// the result.
				double ng = g[f] + entry[f].distance(mid);
				if (ng < g[n]) {
					g[n] = ng;
					from[n] = f;
					// The target face is entered at the target itself.
					entry[n] = n == targetTriId ? target : mid;
					open.add(new double[] { ng + mid.distance(target), n });
				}
			}
		}
		if (!found)
			return new Point3d[] { new Point3d(target), new Point3d(start) };

		// the crossed edges (portals) from the start to the target
		List<Point3d[]> portals = new ArrayList<>();
		List<Integer> faces = new ArrayList<>();
		// Walks back through `from`, so the list runs from start to target.
		for (int f = targetTriId; f != -1; f = from[f])
			faces.add(0, f);
		for (int i = 0; i + 1 < faces.size(); i++) {
			int f = faces.get(i), n = faces.get(i + 1);
			for (int e = 0; e < 3; e++) {
				if (s_adj[f][e] == n) {
					Point3d a = vert(s_faces[3 * f + e]), b = vert(s_faces[3 * f + (e + 1) % 3]);
					// "left" is the end on the left hand when walking into face n
					Point3d c = center(n);
					double mx = (a.x + b.x) / 2, my = (a.y + b.y) / 2;
					// Only x and y decide the side.
					double cross = (c.x - mx) * (a.y - my) - (c.y - my) * (a.x - mx);
					portals.add(cross >= 0 ? new Point3d[] { a, b } : new Point3d[] { b, a });
					break;
				}
			}
		}
		// A zero-width last portal makes the funnel end at the target.
		portals.add(new Point3d[] { target, target });

		List<Point3d> path = new ArrayList<>();
		path.add(start);
		StringPull.funnel(start, portals.size(), i -> portals.get(i)[0], i -> portals.get(i)[1], path, null);
		if (!path.get(path.size() - 1).equals(target))
			path.add(target);
		Point3d[] result = new Point3d[path.size()];
		// Copied in reverse, so the target comes first.
		for (int i = 0; i < result.length; i++)
			result[i] = new Point3d(path.get(result.length - 1 - i));
		return result;
	}
}
