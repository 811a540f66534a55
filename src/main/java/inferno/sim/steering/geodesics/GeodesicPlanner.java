/*
 * Builds flat vertex, face and boundary-edge arrays from the mesh and passes them to the native
 * geodesic solver. getPath projects the goal onto the mesh and calls findPath. findPath asks the
 * native side for a point path, then walks that path from its last point back to index 0. For each
 * pair of points it finds a triangle containing both, uses a breadth-first triangle search to fill
 * gaps between triangles that share no edge, and records edge crossings as TriPoints. The native
 * mesh is shared, so it is built only when none exists yet.
 */
package inferno.sim.steering.geodesics;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.Engine;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theTimer;

public class GeodesicPlanner {
	public static final boolean isON = false;

	private Mesh mesh;

	private double points[];
	private int faces[];
	private int forcedBoundaryEdges[];

	private Point3d[] debugPath;

	private static final boolean DEBUG_PRINT = true;

	/**
	 * If a native mesh already exists, this planner reuses it, so a different mesh is not sent
	 * unless init is called explicitly.
	 */
	public GeodesicPlanner(Mesh mesh) {
		this.mesh = mesh;

		if (!GeodesicsJNI.isMeshCreated()) {
			init();
		}
	}

	public Point3d[] getDebugPath() {
		return debugPath;
	}

	public void init() {
		createFacesAndPoints();

		GeodesicsJNI.createMesh(points, faces, forcedBoundaryEdges);
	}

	private void createFacesAndPoints() {
		Vertex verts[] = mesh.getVerts();
		Tri tris[] = mesh.getTris();
		WingedEdge boundaryEdges[] = mesh.getBoundaryEdges();

		// Entries are indexed by vertex id, so ids must lie in 0..verts.length; the extra slot and
		// any slot no id reaches stay zero.
		this.points = new double[3 * (verts.length + 1)];
		this.faces = new int[3 * tris.length];

		this.forcedBoundaryEdges = new int[2 * boundaryEdges.length];

		for (int i = 0; i < verts.length; i++) {
			int id = verts[i].id;

			points[3 * id] = verts[i].p.x;
			points[3 * id + 1] = verts[i].p.y;
			points[3 * id + 2] = verts[i].p.z;

		}

		// Faces are indexed by triangle id, so ids outside 0..tris.length-1 throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < tris.length; i++) {
			int id = tris[i].id;
			faces[3 * id] = tris[i].v[0].id;
			faces[3 * id + 1] = tris[i].v[1].id;
			faces[3 * id + 2] = tris[i].v[2].id;
		}

		for (int i = 0; i < boundaryEdges.length; i++) {
			forcedBoundaryEdges[2 * i] = boundaryEdges[i].v1().id;
			forcedBoundaryEdges[2 * i + 1] = boundaryEdges[i].v2().id;
		}

	}

	private List<TriPoint> findPath(Point3d start, int startTriId, Point3d target,
	        int targetTriId) {
		Engine.TIME_ACCUM.begin("GEO_JNI");
		Point3d path[] = GeodesicsJNI.findPath(start, startTriId, target, targetTriId);
		Engine.TIME_ACCUM.end("GEO_JNI");

		// The raw native path is kept before conversion, so getDebugPath shows it even when
		// conversion prints warnings.
		debugPath = path;

		Engine.TIME_ACCUM.begin("GEO_JAVA");
		theTimer timer = new theTimer();
		ArrayList<TriPoint> pointsList = new ArrayList<TriPoint>();
		// A boundary edge is stored as a null edge and is always added. Any other point is dropped
		// when its edge equals the last stored edge, and that includes a second null in a row.
		TriConsumer<Tri, Point3d, WingedEdge> addPoint = (tri, p, edge) -> {
			//boundary edges a net loss to the system
			if (edge != null && edge.isBoundary()) {
				edge = null;
			} else if (!pointsList.isEmpty()
			        && pointsList.get(pointsList.size() - 1).getEdge() == edge) {
				return;
			}
			pointsList.add(new TriPoint(tri, p, edge));

		};
		// prev is the later path entry and next the earlier one, so the walk runs from the last
		// point down to path[0].
		for (int i = path.length - 2; i >= 0; i--) {
			Point3d prev = path[i + 1];
			Point3d next = path[i];

			WingedEdge sharedEdge = null;

			//skip node points
			if (!prev.epsilonEquals(next, 0.0001)) {
				// The pair is matched to a triangle that touches both points within 1e-6; if there
				// is none, the segment adds nothing.
				Tri sharedTri = getSharedTri(prev, next);

				if (sharedTri == null) {
					System.out.println("Warning: possible unconnected triangle");
				} else {

					if (!pointsList.isEmpty()) {
						Tri lastTri = pointsList.get(pointsList.size() - 1).tri;
						sharedEdge = trianglesConnected(lastTri, sharedTri);

						if (sharedEdge == null) {
							//connect the dots with a node based path
							ArrayList<Tri> triSubPath = getTriPath(lastTri, sharedTri);
							for (Tri t : triSubPath) {
								//debug
								pointsList.add(new TriPoint(t, prev));
								ArrayList<TriEdge> adjEdges = getAdjacentEdges(t, prev);
								for (TriEdge e : adjEdges) {
									addPoint.accept(e.tri, prev, e.edge);
								}
							}
						}
					}

					// isVertex compares exactly, so a point only near a vertex is treated as an
					// edge point and goes through getEdge.
					if (!isVertex(prev)) {
						WingedEdge edgeAtPrev = getEdge(prev);

						//add if on an edge
						if (edgeAtPrev != null) {
							addPoint.accept(sharedTri, prev, edgeAtPrev);
						}
					} else {
						//reached a node
						//add shared edge
						//	limitation: doesn't support path on multiple vertex lines
						if (sharedEdge != null) {
							addPoint.accept(sharedTri, prev, sharedEdge);
						}
					}
				}
			}
		}

		//add 0 vertex

		Tri lastTri = mesh.getTri(path[0]);
		// The final point is path[0], in the triangle the mesh reports for it, with whichever edge
		// it lies on, or null.
		WingedEdge lastEdge = getEdge(path[0]);
		addPoint.accept(lastTri, path[0], lastEdge);

		System.out.format("Geodesic Java: %g s%n", timer.curr());
		Engine.TIME_ACCUM.end("GEO_JAVA");

		return pointsList;
	}

	/**
	 * Collects every edge of t whose segment contains p, using the isPointOnEdge tolerance.
	 */
	private ArrayList<TriEdge> getAdjacentEdges(Tri t, Point3d p) {
		ArrayList<TriEdge> ret = new ArrayList<TriEdge>();
		WingedEdgeUse weu[] = t.eu;
		for (WingedEdgeUse eu : weu) {
			WingedEdge w = eu.wedge;
			if (isPointOnEdge(p, w)) {
				ret.add(new TriEdge(t, w));
			}
		}
		return ret;
	}

	/**
	 * Returns the first edge of tri1 whose id also appears in tri2. Passing the same triangle
	 * twice returns its first edge.
	 */
	private WingedEdge trianglesConnected(Tri tri1, Tri tri2) {
		if (tri1 == null || tri2 == null) {
			return null;
		}

		WingedEdgeUse weu1[] = tri1.eu;
		WingedEdgeUse weu2[] = tri2.eu;
		for (WingedEdgeUse eu1 : weu1) {
			WingedEdge e1 = eu1.wedge;
			for (WingedEdgeUse eu2 : weu2) {
				WingedEdge e2 = eu2.wedge;
				if (e1.id == e2.id) {
					return e1;
				}
			}
		}

		return null;
	}

	/**
	 * Two triangles count as neighbours once two vertex ids match.
	 */
	private boolean trianglesConnected2(Tri tri1, Tri tri2) {
		Vertex v1s[] = tri1.v;
		Vertex v2s[] = tri2.v;
		int sameCount = 0;
		for (Vertex v1 : v1s) {
			for (Vertex v2 : v2s) {
				if (v1.id == v2.id) {
					if (++sameCount == 2) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * When several triangles qualify, the order of p0's list decides the result. For example, two
	 * points on one interior edge match both triangles beside it.
	 */
	private Tri getSharedTri(Point3d p0, Point3d p1) {
		List<Tri> tris0 = mesh.getTris(p0, 1e-6);
		List<Tri> tris1 = mesh.getTris(p1, 1e-6);
		for (Tri t : tris0) {
			if (tris1.contains(t)) {
				return t;
			}
		}

		System.out.println("Error: no shared tri: " + p0 + ", " + p1);
		return null;
	}

	private boolean isVertex(Point3d p) {
		for (Vertex v : mesh.getVerts()) {
			if (v.p.equals(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A point at a vertex lies on several edges; the first edge of the first nearby triangle wins.
	 */
	private WingedEdge getEdge(Point3d p) {

		List<Tri> tris0 = mesh.getTris(p, 1e-6);
		for (Tri t : tris0) {
			ArrayList<TriEdge> adj = getAdjacentEdges(t, p);
			if (!adj.isEmpty()) {
				return adj.get(0).edge;
			}
		}

		return null;
	}

	private boolean isPointOnEdge(Point3d p, WingedEdge w) {
		Point3d p1 = w.v1().p;
		Point3d p2 = w.v2().p;
		// The triangle inequality is exact only on the segment. With endpoints (0,0,0) and
		// (2,0,0), p=(1,0,0) gives 1+1-2=0, which is true, while p=(1,1,0) gives about 2.83-2,
		// which is false.
		return p1.distance(p) + p.distance(p2) - p1.distance(p2) < 1e-10;
	}

	public PathGen.IPathResult getPath(Tri startTri, WingedEdge startEdge, Vertex startVertex,
			Point3d startPt, PathGen.IPathGoal goal, double radius, double abortDist,
	        Predicate<PathChange> pathFilter) {
		//project the goal onto the mesh
		Pair<PathGen.GoalDest, TriPoint> target = goal.project(mesh.getShortenedEdges(radius), startPt);

		// The goal is projected against the mesh's edges shortened by radius, and the projected
		// point and its triangle become the native target.
		List<TriPoint> path = this.findPath(startPt, startTri.id, target.v2.p, target.v2.tri.id);

		if (path == null) {
			return new PathGen.PathFailure(1);
		} else {
			return new PathGen.PathSuccess(path, target.v1);
		}
	}

	/**
	 * True when the two edges share at least one endpoint id.
	 */
	public static boolean edgesGoThroughtVertex(WingedEdge edge, WingedEdge edge2) {
		return edge.v1().id == edge2.v1().id || edge.v1().id == edge2.v2().id
		        || edge.v2().id == edge2.v1().id || edge.v2().id == edge2.v2().id;
	}

	/**
	 * Breadth-first search across triangles that share an edge, using parents to rebuild the
	 * route.
	 */
	private ArrayList<Tri> getTriPath(Tri start, Tri target) {

		ArrayList<Tri> path = new ArrayList<Tri>();
		LinkedList<Tri> queue = new LinkedList<Tri>();
		HashSet<Tri> closed = new HashSet<Tri>();
		HashMap<Tri, Tri> parents = new HashMap<Tri, Tri>();

		queue.add(start);
		closed.add(start);
		boolean found = false;

		while (!queue.isEmpty() && !found) {
			Tri currentTri = queue.poll();
			WingedEdgeUse[] eu = currentTri.eu;
			for (WingedEdgeUse weu : eu) {
				if (found) {
					break;
				}
				WingedEdge e = weu.wedge;
				Tri[] tris = e.getAdjTris();
				for (Tri t : tris) {
					if (t != null) {
						if (t.id == target.id) {
							found = true;
							parents.put(target, currentTri);
							break;
						}
						// A triangle is marked closed when it is enqueued, so it is queued at most
						// once and its first parent is kept.
						if (t.id != currentTri.id && !closed.contains(t)) {
							queue.add(t);
							closed.add(t);
							parents.put(t, currentTri);
						}
					}
				}
			}
		}

		// The loop walks parents back from the target and inserts at the front, so the list runs
		// from start to target. If the target was never reached it has no parent, and the result
		// is just [target].
		Tri currentTri = target;
		path.add(0, target);
		boolean pathExtracted = false;
		while (pathExtracted == false) {
			currentTri = parents.get(currentTri);
			if (currentTri == null) {
				break;
			}
			path.add(0, currentTri);

			if (currentTri.id == start.id) {
				pathExtracted = true;
				break;
			}
		}
		return path;
	}
}
