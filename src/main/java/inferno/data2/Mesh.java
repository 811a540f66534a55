/*
 * Holds a triangulated surface of vertices, winged edges and triangles and answers geometric
 * queries on it: point and box lookups through an R-tree of triangle bounding boxes, straight
 * traces that collect edge crossings, sweeps of an agent shape that find the first wall,
 * obstruction distances between two points, and searches for edges near a point or an edge. Most
 * queries work in the xy plane and walk from triangle to triangle through each triangle's t and eu
 * arrays, using identity sets to avoid revisits. For each cached radius it keeps a SplitEdge per
 * trimmed edge id and a SplitDoor per trimmed door node, in a map sorted by radius;
 * shrinkInternalEdgesFromBoundary fills that map, the reshrink methods update it in place, and the
 * radius lookups pick the smallest cached radius not below the one asked for. Serialization stores
 * vertex and triangle adjacency after the default fields, and reading rebuilds the R-tree and the
 * other transient caches.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.util.IdSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.RandomAccess;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.theUtil;

public class Mesh implements Serializable
{
	static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Mesh.class.getName());
	/**
	 * Result record of the close-edge searches: distSq is the squared xy distance from the query
	 * point to the edge, and compareTo orders by it so that a sort puts the nearest edge first.
	 */
	public static final class EdgeDist implements Comparable<EdgeDist>
	{
		public final WingedEdge edge;
		public final double distSq;
		
		/**Destination traversed to when using this edge to go to a point.*/
		public final Tri destTri;
		
		public EdgeDist(WingedEdge edge, double distSq, Tri destTri)
		{
			this.edge = edge;
			this.distSq = distSq;
			this.destTri = destTri;
		}

		@Override
		public int compareTo(EdgeDist o)
		{
			return Double.compare(distSq, o.distSq);
		}
	}
	
	private final Param d_param;
	/**
	 * Every distinct vertex of the edges and tris given to the constructor, sorted by ascending
	 * id.
	 */
	private final Vertex[] d_verts;
	private final WingedEdge[] d_edges;
	private final Tri[] d_tris;
	/**
	 * Edges that reported isBoundary at construction; the array is never recomputed afterwards.
	 */
	private final WingedEdge[] d_boundaryEdges;
	
	/**
	 * Trimming results keyed by radius. Lookups use ceilingEntry to pick which radius serves a
	 * request, so the keys must stay sorted. The map is empty until
	 * shrinkInternalEdgesFromBoundary runs.
	 */
	private NavigableMap<Double, TrimInfo> d_trimmedMeshes;
	/**
	 * Snapshot list of the map's entries, used for index-based parallel work. Java does not run
	 * field initializers when it deserializes an object, so readObject recreates this list. It
	 * must be cleared whenever radii are added.
	 */
	private transient CachedValue<List<Entry<Double, TrimInfo>>> d_cachedTrimmedMeshEntries = new CachedValue<List<Entry<Double, TrimInfo>>>();
	private double d_tModified = 0;
	/**
	 * Rebuilt from d_tris by generateTriFinder, both in the constructor and after deserialization.
	 */
	private transient RTree<Tri> d_triFinder;
	/**
	 * Distance between the minimum and maximum corners of the R-tree's bounds; getCrossedEdgesImpl
	 * scales it to cap unbounded traces.
	 */
	private transient Double d_cachedModelExtents = null;
	/**
	 * Created on first use by getMtProc; stays null after deserialization until that first use.
	 */
	private transient MTProcessor d_mtproc = null;
	/**
	 * Distance tolerance shared by the containment, side and intersection tests below.
	 */
	private static final double TRI_EPSILON = 1e-6;
	
	/**
	 * The identity set drops repeated references to the same vertex, and the sort then fixes the
	 * final order by id. Edges and tris are copied into arrays in their collections' iteration
	 * order. The trimmed-mesh map starts empty, so getShortenedEdges returns null and
	 * getShortenedDoors returns an empty map until radii are added.
	 */
	public Mesh(Param param, Collection<WingedEdge> edges, Collection<Tri> tris)
	{
		d_param = param;
		
		LinkedIdentityHashSet<Vertex> verts = new LinkedIdentityHashSet<Vertex>();
		
		for (WingedEdge edge : edges)
		{
			verts.add(edge.base.n1);
			verts.add(edge.base.n2);
		}

		for (Tri tri : tris)
		{
			for (int m=0; m<3; m++) verts.add(tri.v[m]);
		}

		d_verts = verts.toArray(new Vertex[verts.size()]);
		Arrays.sort(d_verts, Comparator.comparing(v -> v.id)); //Keep vertices ordered by ID.
		d_edges = edges.toArray(new WingedEdge[edges.size()]);
		d_tris = tris.toArray(new Tri[tris.size()]);
		
		ArrayList<WingedEdge> boundaryEdges = new ArrayList<>(d_edges.length);
		for (WingedEdge edge : d_edges)
		{
			if (edge.isBoundary()) boundaryEdges.add(edge);
		}
		
		d_boundaryEdges = boundaryEdges.toArray(new WingedEdge[boundaryEdges.size()]);
		
		generateTriFinder();
		
		d_trimmedMeshes = new TreeMap<Double, TrimInfo>();
	}
	
	/**
	 * Lazily builds one processor, sized by Engine.getNumProcThreads with guided scheduling, on
	 * the thread pool of the first KB passed in. Later calls reuse it whatever KB they pass.
	 */
	private MTProcessor getMtProc(KB kb)
	{
		if (d_mtproc == null)
		{
			d_mtproc = new MTProcessor(Engine.getNumProcThreads(), MTProcessor.Schedule.GUIDED, kb.getThreadPool());
		}
		
		return d_mtproc;
	}
	
	public Param getParam() { return d_param; }
	
	/**
	 * Indexes each tri by its bounding box and derives the model extent from the tree's overall
	 * box. For example, bounds from (0,0,0) to (30,40,0) give an extent of 50.
	 */
	private void generateTriFinder()
	{
		d_triFinder = new RTree<>();
		for (Tri tri : d_tris)
		{
			d_triFinder.insert(tri.getBoundingBox(), tri);
		}
		AABox modelBounds = d_triFinder.getBoundingBox();
		d_cachedModelExtents = modelBounds.getMin().distance(modelBounds.getMax());
	}
	
	/**
	 * Vertex adjacency is written first and tri adjacency second, each in array order, after the
	 * default fields. readObject must read them back in exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		
		for (Vertex v : d_verts) v.writeAdjacency(out);
		for (Tri t : d_tris) t.writeAdjacency(out);
	}
	
	/**
	 * After reading the fields and adjacency, rebuilds the transient R-tree, the model extent and
	 * the entry cache. The processor stays null until getMtProc recreates it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		for (Vertex v : d_verts) v.readAdjacency(in);
		for (Tri t : d_tris) t.readAdjacency(in);
		generateTriFinder();
		d_cachedTrimmedMeshEntries = new CachedValue<List<Entry<Double, TrimInfo>>>();
	}
	
	public double dtModified()
	{
		return d_tModified;
	}
	
	public void markModified(double t)
	{
		d_tModified = t;
	}
	
	public WingedEdge[] getBoundaryEdges() { return d_boundaryEdges; }
	
	/**
	 * Gives flag bit 2 to each tri whose normal z is not at least zero (tolerance 1e-12), then
	 * submits a task that flood-fills bit 1 outward from that tri. The method returns after all
	 * submitted tasks finish.
	 */
	public void initTriFlags(DoubleSupplier getMaxInverseTriSearchDist)
	{
		double[] searchDistSq = { Double.NaN };
		ExecutorService es = null;
		
		for (Tri tri : d_tris)
		{
			if (theUtil.ge0(tri.normal.z, 1e-12)) continue;
			
			// Locked because flood-fill tasks submitted for earlier tris may be updating this
			// tri's flags at the same time.
			synchronized (tri)
			{
				tri.flags |= 2; //Downward-facing tri.
			}
			
			// The supplier is evaluated only at the first downward tri, and its value is squared
			// (a distance of 3 gives 9). The one-element array lets the submitted lambdas capture
			// the value.
			if (Double.isNaN(searchDistSq[0]))
			{
				searchDistSq[0] = getMaxInverseTriSearchDist.getAsDouble();
				searchDistSq[0] *= searchDistSq[0];
			}

			// Pool creation is deferred the same way, so a mesh with no downward tris starts no
			// threads.
			if (es == null)
			{
				es = Executors.newFixedThreadPool(Engine.getNumProcThreads());
			}
			es.submit(() -> {
				markTrisNearInverseTri(tri, searchDistSq[0]);
			});
		}
		
		if (es != null)
		{
			// shutdown lets queued tasks finish, and the wait then blocks until every flood fill
			// completes. An interrupt only prints the stack trace before the method returns.
			es.shutdown();
			try
			{
				es.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Depth-first fill from seedTri. It sets flag bit 1 on the seed and on every tri reached
	 * through an edge that lies, in xy, within the search distance of one of the seed's edges. A
	 * neighbour enters the closed set when first seen, before the distance test, so a neighbour
	 * rejected through one shared edge is not retried through another.
	 */
	private static void markTrisNearInverseTri(Tri seedTri, double searchDistSq)
	{
		Set<Tri> closed = new IdentityHashSet<>();
		closed.add(seedTri);
		Deque<Tri> open = new ArrayDeque<Tri>();
		open.push(seedTri);
		
		while (!open.isEmpty())
		{
			final Tri tri = open.pop();
			
			synchronized (tri)
			{
				tri.flags |= 1; //Near a downward-facing tri.
			}

			for (int m=0; m<3; m++)
			{
				WingedEdge edge = tri.eu[m].wedge;
				Tri adjTri = edge.getAdjTri(tri);
				if (adjTri == null) continue;
				
				if (!closed.add(adjTri)) continue;
				
				double distsq = distSqToTri(edge, seedTri);
				if (distsq <= searchDistSq) open.push(adjTri);
			}
		}
	}
	
	/**
	 * Returns the smallest squared xy distance between edge and the three edges of tri. Each pair
	 * is projected to z=0 and the nearest parameters on both segments are taken. Returns 0 at once
	 * when edge is one of tri's own edges.
	 */
	private static double distSqToTri(WingedEdge edge, Tri tri)
	{
		double minDistSq = Double.MAX_VALUE;
		double[] st = new double[2];
		for (int m=0; m<3; m++)
		{
			WingedEdge tedge = tri.eu[m].wedge;
			if (tedge == edge) return 0.0;
			
			Inter3D.getNearestTLinesegLineSeg(edge.p1().x, edge.p1().y, 0, 
							edge.p2().x, edge.p2().y, 0, 
							tedge.p1().x, tedge.p1().y, 0,
							tedge.p2().x, tedge.p2().y, 0,
							1e-9, st);
			
			// st holds the nearest parameters on edge and tedge. The points are evaluated in 3D,
			// but only x and y enter the distance.
			Point3d pedge = edge.get(st[0]);
			Point3d ptedge = tedge.get(st[1]);
			
			double distSq = Util2D.distanceSq(pedge.x, pedge.y, ptedge.x, ptedge.y);
			if (distSq < minDistSq) minDistSq = distSq;
		}
		
		return minDistSq;
	}
	
	/**
	 * Checks every tri without using the R-tree. It intersects the line through l1 toward l2 with
	 * each tri's plane, keeps hits that lie inside the tri, and returns the hit nearest l1,
	 * copying its point into isect. Hits are keyed by squared distance, so when two hits are at
	 * exactly the same distance the later tri replaces the earlier one. Returns null and leaves
	 * isect unchanged when nothing is hit.
	 */
	public Tri getTri(Point3d isect, Point3d l1, Point3d l2)
	{
		TreeMap<Double, TriPoint> isects = new TreeMap<>();
		Vector3d lineDir = inferno.geom.Inter.normalize(inferno.geom.Inter.vector(l1, l2));
		
		for (Tri tri : d_tris)
		{
			Point3d isectResult = lineTriIntersection(l1, lineDir, tri);
			if (isectResult != null)
			{
				TriPoint p = new TriPoint(tri, isectResult);
				isects.put(l1.distanceSquared(isectResult), p);
			}
		}
		
		if (isects.isEmpty()) return null;
		
		TriPoint result = isects.values().iterator().next();
		isect.set(result.p);
		return result.tri;
	}
	
	public List<Tri> findTris(ITest<AABox> test)
	{
		return findTris(test, Filters.acceptAll(Tri.class));
	}
	
	/**
	 * Collects, in R-tree visiting order, every tri that the R-tree reports for the test and that
	 * the filter accepts.
	 */
	public List<Tri> findTris(ITest<AABox> test, Predicate<Tri> filter)
	{
		List<Tri> result = new ArrayList<Tri>();
		d_triFinder.find(test, new IResult<Tri>() {
			public void mark(Tri obj, Containment ctmt)
			{
				if (!filter.test(obj)) return;
				result.add(obj);
			}
		});
		
		return result;
	}
	
	public Collection<WingedEdge> findEdges(ITest<AABox> test)
	{
		return findEdges(test, Filters.acceptAll(WingedEdge.class));
	}
	
	/**
	 * Candidate edges come from tris whose boxes pass the test. Each candidate that passes the
	 * filter is re-tested with a box spanning its own two endpoints and kept only if that result
	 * is positive. The identity set keeps each edge once, even though an edge can belong to two
	 * tris.
	 */
	public Collection<WingedEdge> findEdges(ITest<AABox> test, Predicate<WingedEdge> filter)
	{
		List<Tri> tris = findTris(test);
		
		Set<WingedEdge> edges = new IdentityHashSet<>();
		AABox bounds = new AABox();
		
		for (Tri tri : tris)
		{
			for (int m=0; m<3; m++)
			{
				final WingedEdge edge = tri.eu[m].wedge;
				
				if (!edges.contains(edge) && filter.test(edge))
				{
					bounds.reset();
					bounds.add(edge.p1());
					bounds.add(edge.p2());
					
					if (test.test(bounds).positive) edges.add(edge);
				}
			}
		}
		
		return edges;
	}
	
	/**Get the tri containing the given point.*/
	public Tri getTri(final Point3d p)
	{
		// Visits each box that contains p within TRI_EPSILON. A tri matches when obj.plane.dot(p)
		// is within TRI_EPSILON of zero and the tri contains p exactly. The first match throws a
		// CancellationException to stop the R-tree walk early, so for a point on a shared edge or
		// vertex, the tri returned depends on traversal order. Returns null when no tri matches.
		final Tri[] result = new Tri[] { null };
		
		try
		{
			d_triFinder.find(new ITest<AABox>() {
				@Override
				public Containment test(AABox bb)
				{
					return bb.contains(p, TRI_EPSILON) ? Containment.INTERSECTS : Containment.OUTSIDE;
				}
			}, new IResult<Tri>() {
				@Override
				public void mark(Tri obj, Containment ctmt)
				{
					assert ctmt != Containment.INSIDE;
					double pDist = obj.plane.dot(p);
					if (Math.abs(pDist) <= TRI_EPSILON && obj.containsExact(p))
					{
						result[0] = obj;
						throw new CancellationException();
					}
				}
			});
		}
		catch (CancellationException e) { }
		
		return result[0];
	}

	/**Get all the triangles containing the given point.*/
	public List<Tri> getTris(final Point3d p)
	{
		// Same test as getTri(Point3d) but without the early exit, so every tri sharing an edge or
		// vertex at p is returned. The initial capacity of 2 matches a point on an edge shared by
		// two tris.
		final List<Tri> tris = new ArrayList<>(2);
		
		d_triFinder.find(new ITest<AABox>() {
			@Override
			public Containment test(AABox bb)
			{
				return bb.contains(p, TRI_EPSILON) ? Containment.INTERSECTS : Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override
			public void mark(Tri obj, Containment ctmt)
			{
				assert ctmt != Containment.INSIDE;
				double pDist = obj.plane.dot(p);
				if (Math.abs(pDist) <= TRI_EPSILON && obj.containsExact(p))
				{
					tris.add(obj);
				}
			}
		});
		
		return tris;
	}
	
	/**Get all the triangles containing the given point. This version takes a tolerance
	 * parameter (in addition to TRI_EPSILON which is already used).*/
	public List<Tri> getTris(final Point3d p, final double tolerance)
	{
		// Keeps the plane-distance test at TRI_EPSILON but replaces exact containment with
		// Tri.test at the given tolerance, accepting any result other than OUTSIDE.
		final List<Tri> tris = new ArrayList<>(2);
		
		d_triFinder.find(new ITest<AABox>() {
			@Override
			public Containment test(AABox bb)
			{
				return bb.contains(p, TRI_EPSILON) ? Containment.INTERSECTS : Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override
			public void mark(Tri obj, Containment ctmt)
			{
				assert ctmt != Containment.INSIDE;
				double pDist = obj.plane.dot(p);
				if (Math.abs(pDist) <= TRI_EPSILON && !obj.test(p, tolerance).equals(Tri.PointTest.OUTSIDE))
				{
					tris.add(obj);
				}
			}
		});
		
		return tris;
	}
	
	public List<EdgeDist> getCloseBoundaries(
		Tri tri, 
		Point3d pt, 
		ANode currNode,
		double maxRadius,
		Predicate<PathChange> edgeCrossFilter
	)
	{
		// Uses maxRadius as the search radius as well.
		return getCloseBoundaries(tri, pt, currNode, maxRadius, maxRadius, edgeCrossFilter);
	}
	
	public List<EdgeDist> getCloseBoundaries(
		Tri tri, 
		Point3d pt, 
		ANode currNode,
		double maxRadius,
		double maxSearchRadius,
		Predicate<PathChange> edgeCrossFilter
	)
	{
		// The wrapped filter accepts a change exactly when the combined edge filter rejects it or
		// the caller's filter rejects it; see acceptBoundaries.
		Predicate<PathChange> includeFilter = acceptBoundaries(edgeCrossFilter);
		return getCloseEdges(tri, pt, currNode, maxRadius, maxSearchRadius, includeFilter);
	}
	
	public List<EdgeDist> getCloseEdges(
		Tri tri, 
		Point3d pt, 
		ANode currNode,
		double maxRadius,
		Predicate<PathChange> includeFilter
	)
	{
		return getCloseEdges(tri, pt, currNode, maxRadius, maxRadius, includeFilter);
	}
	
	public List<EdgeDist> getCloseEdges(
		Tri tri, 
		Point3d pt, 
		ANode currNode,
		double maxRadius,
		double maxSearchRadius,
		Predicate<PathChange> includeFilter
	)
	{
		// Gathers matches through the consumer form and sorts them by squared distance, nearest
		// first.
		List<EdgeDist> closeEdges = new ArrayList<>();
		
		getCloseEdges(
			tri, 
			pt, 
			currNode, 
			maxRadius, 
			maxSearchRadius, 
			includeFilter, 
			closeEdges::add);
		
		if (!closeEdges.isEmpty()) Collections.sort(closeEdges);
		
		return closeEdges;
	}
	
	/**
	 * Breadth-first walk from tri over neighbouring tris whose shared edge lies, in xy, within
	 * maxSearchRadius of pt. Each edge met is reported when it lies within maxRadius and
	 * includeFilter accepts the change into its destination tri. The walk stops at vertical and
	 * boundary edges. Pivot tests also cut edges off: a vertex touching a vertical edge gets a
	 * threshold ray from pt through that vertex. An edge is then dropped when its other endpoint
	 * flips to the opposite side of the ray from a verdict recorded on the way in by a different
	 * vertex at the same xy.
	 */
	public void getCloseEdges(
		Tri tri, 
		Point3d pt, 
		ANode currNode,
		double maxRadius,
		double maxSearchRadius,
		Predicate<PathChange> includeFilter,
		Consumer<EdgeDist> closeEdges
	)
	{
		// A zero radius reports nothing. A negative radius is squared just like a positive one.
		if (maxRadius == 0.0) return;
		
		final double maxSearchDistSq = maxSearchRadius * maxSearchRadius;
		final double maxDistSq = maxRadius * maxRadius;
		Set<Tri> closed = new IdSet<Tri>();
		Deque<CloseEdgeNode> open = new ArrayDeque<CloseEdgeNode>();
		// The start node has no entry edge and no recorded pivot sides.
		open.add(new CloseEdgeNode(null, tri, Collections.emptyMap()));
		PathChange pc = new PathChange();
		
		//Threshold directions from the test point through each pivot vertex.
		Map<EPoint2d, Vector2d> pivotThresholds = new ListMap<>();
		// Scratch key reused for lookups, so only keys that get stored are allocated. Its equals
		// allows 1e-9 per coordinate.
		EPoint2d tempPt2d = new EPoint2d();
		// pivots[m] holds the threshold of vertex m of the current tri, or null when that vertex
		// is too far away or is not a pivot.
		Vector2d[] pivots = new Vector2d[3];
		
		while (!open.isEmpty())
		{
			CloseEdgeNode node = open.remove();
			
			//First, determine which vertices are pivot vertices.
			for (int m=0; m<3; m++)
			{
				// Vertices beyond the search radius get no threshold. A threshold is computed once
				// per xy position, as the unit xy direction from pt to the vertex: pt (0,0) and
				// vertex (3,4) give (0.6,0.8). Non-pivot vertices are not cached, so they are
				// tested again on later visits.
				Vertex v = node.tri.v[m];
				double distsq = distsq2d(v.p, pt);
				if (distsq > maxSearchDistSq)
				{
					pivots[m] = null;
					continue;
				}
				
				tempPt2d.set(v.p.x, v.p.y);
				Vector2d threshold = pivotThresholds.get(tempPt2d);
				
				if (threshold == null && isPivotVert(v))
				{
					threshold = new Vector2d(v.p.x - pt.x, v.p.y - pt.y);
					Util2D.safeNormalize(threshold, 1e-9);
					pivotThresholds.put(new EPoint2d(tempPt2d), threshold);
				}
				
				pivots[m] = threshold;
			}

			for (int m=0; m<3; m++)
			{
				Tri adjTri = node.tri.t[m];
				WingedEdgeUse eu = node.tri.eu[m];
				WingedEdge edge = eu.wedge;
				
				// Skips the edge the node was entered through, and neighbours that are already
				// closed.
				if (edge == node.edge) continue;
				if (adjTri != null && closed.contains(adjTri)) continue;
				
				// Squared xy distance from pt to the nearest point of the edge; it is used both to
				// prune the walk and to decide reporting.
				double distSq = nearestDistToEdgeSq(pt, edge);

				if (distSq > maxSearchDistSq) continue;
				
				Map<EPoint2d, PivotVert> pivotSides;
				boolean vertical = isVertical(edge);
				
				if (vertical)
				{
					//Vertical edges need no pivot tests.
					pivotSides = Collections.emptyMap();
				}
				else
				{
					// Edge m is treated as running from vertex m to vertex (m+1)%3, so these two
					// thresholds belong to its ends eu.n1 and eu.n2.
					Vector2d pivotThreshold1 = pivots[m];
					Vector2d pivotThreshold2 = pivots[(m+1)%3];
					
					if (pivotThreshold1 == null && pivotThreshold2 == null)
					{
						pivotSides = Collections.emptyMap();
					}
					else
					{
						pivotSides = new ListMap<>();
						
						// Each end is tested against the position of the edge's other end. Failing
						// either test drops the edge from both reporting and expansion.
						if (!testPivot(node.pivotSides, pivotSides, pt, pivotThreshold1, edge, eu.n1(), eu.n2().p, tempPt2d)) continue;
						if (!testPivot(node.pivotSides, pivotSides, pt, pivotThreshold2, edge, eu.n2(), eu.n1().p, tempPt2d)) continue;
					}
				}
				
				// destTri is the tri beyond the edge as seen from pt. When pt's side cannot be
				// decided, or the edge is vertical, an internal edge takes the neighbour of the
				// start tri. Any other edge takes the tri on the side of the node adjacent to
				// currNode.
				Tri side = vertical ? null : whichSide(edge, pt);
				Tri destTri;
				if (side != null) destTri = edge.getAdjTri(side);
				else
				{
					if (edge.isInternal()) destTri = edge.getAdjTri(tri);
					else
					{
						ANode adjNode = edge.getAdjNode(currNode);
						destTri = edge.getTri(adjNode);
					}
				}
				
				// pc is reused as a scratch PathChange for every filter call.
				if (distSq <= maxDistSq && includeFilter.test(pc.set(destTri, edge)))
				{
					closeEdges.accept(new EdgeDist(edge, distSq, destTri));
				}
				
				// The neighbour inherits this edge's pivot sides, so side verdicts accumulate
				// along the walk.
				if (adjTri != null && !vertical && !edge.isBoundary())
				{
					open.add(new CloseEdgeNode(edge, adjTri, pivotSides));
				}
			}
			
			// A tri is closed only after all its edges are handled. Until then, a neighbour can
			// still be queued again from another tri.
			closed.add(node.tri);
		}
	}
	
	/**
	 * True when any edge that ends at v, among the edges of the tris around v, has no xy length.
	 */
	private static boolean isPivotVert(Vertex v)
	{
		for (Tri tri : v.t)
		{
			for (int m=0; m<3; m++)
			{
				WingedEdge edge = tri.eu[m].wedge;
				if ((edge.v1() == v || edge.v2() == v) && isVertical(edge)) return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the edge's endpoints share x and y, as with (1,2,0) to (1,2,3). The squared xy
	 * length is compared to zero with a tolerance of 1e-9.
	 */
	private static boolean isVertical(WingedEdge edge)
	{
		Point3d l1 = edge.p1();
		Point3d l2 = edge.p2();
		
		double dx = l2.x - l1.x;
		double dy = l2.y - l1.y;
		
		return theUtil.eq0(dx*dx + dy*dy, 1e-9);
	}
	
	/**
	 * Records in currSides, keyed by the pivot's xy, which side of the pivot's threshold ray (from
	 * thresholdPt) the edge's other endpoint lies on. A null threshold records nothing and passes.
	 * A near-zero side value keeps the earlier verdict, or records nothing if there was none. A
	 * definite side opposite to an earlier verdict fails only when that verdict came from a
	 * different Vertex object at the same xy; for the same vertex, the earlier verdict is kept.
	 * Returns false only on that failure.
	 */
	private static boolean testPivot(Map<EPoint2d, PivotVert> prevSides, Map<EPoint2d, PivotVert> currSides, Point3d thresholdPt, Vector2d thresholdDir, WingedEdge edge, Vertex pivotPt, Point3d otherEdgePt, EPoint2d tempPt2d)
	{
		if (thresholdDir != null)
		{
			tempPt2d.set(pivotPt.p.x, pivotPt.p.y);
			PivotVert prevSide = prevSides.get(tempPt2d);
			Boolean newSide;
			double newSideV = whichSide(thresholdPt, thresholdDir, otherEdgePt);
			
			if (theUtil.eq0(newSideV, 1e-9))
			{
				newSide = prevSide == null ? null : prevSide.dir;
			}
			else
			{
				newSide = (newSideV > 0);
				if (prevSide != null && newSide != prevSide.dir)
				{
					//Concavity detection.
					if (prevSide.vert != pivotPt)
					{
						return false; //Concavity detected.
					}
					
					//Otherwise, there may be a colinear vertex here, so we just don't change our verdict.
					newSide = prevSide.dir;
				}
			}
			
			if (newSide != null)
			{
				// The vertex that first set the verdict stays attached, so later flips are judged
				// against it.
				Vertex vert = prevSide != null ? prevSide.vert : pivotPt;
				currSides.put(new EPoint2d(tempPt2d), new PivotVert(vert, newSide));
			}
		}
		
		return true;
	}

	/**
	 * Returns the 2D cross product of lDir with the unit direction from l1 to p. When lDir is a
	 * unit vector this is the sine of the angle between them, so the 1e-9 test in testPivot does
	 * not depend on how far away p is. For lDir (1,0) and p five units straight up from l1, the
	 * result is 1. If p sits on l1, the tiny unnormalized vector gives a value near zero.
	 */
	private static double whichSide(Point3d l1, Vector2d lDir, Point3d p)
	{
		//Normalize the direction to p if it isn't degenerate.
		double dx = p.x - l1.x;
		double dy = p.y - l1.y;
		double lensq = dx*dx + dy*dy;
		if (theUtil.gt0(lensq, 1e-9))
		{
			double ilen = 1.0 / Math.sqrt(lensq);
			dx *= ilen;
			dy *= ilen;
		}
		
		return Util2D.cross(lDir.x, lDir.y, dx, dy);
	}

	
	/**
	 * Squared distance ignoring z.
	 */
	private static double distsq2d(Point3d p1, Point3d p2)
	{
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return dx * dx + dy * dy;
	}

	
	/**
	 * Returns the tri of the edge on p's side. An edge with only one tri returns that tri whatever
	 * p is. A point on the edge line within TRI_EPSILON gives null.
	 */
	private static Tri whichSide(WingedEdge edge, Point3d p)
	{
		if (edge.t1 == null) return edge.t2;
		if (edge.t2 == null) return edge.t1;

		double side = edge.whichSide(p, TRI_EPSILON);
		if (side == 0.0) return null;
		
		return (side > 0.0) ? edge.t1 : edge.t2;
	}
	
	/**
	 * Squared xy distance from testPoint to the nearest point of the edge's base segment.
	 */
	private static double nearestDistToEdgeSq(Point3d testPoint, WingedEdge edge)
	{
		Point3d p1 = edge.base.n1.p;
		Point3d p2 = edge.base.n2.p;
		return Inter2D.distSqToNearestPtOnLineSeg(p1.x, p1.y, p2.x, p2.y, testPoint.x, testPoint.y);
	}
	
	/**
	 * Decides whether meeting this edge stops movement along dir. For a zero radius, the edge must
	 * not lie behind the start, and a start sitting on the edge re-picks the entered tri from dir;
	 * the edge is then a hit if it is a boundary or pathFilter rejects the change. For a positive
	 * radius, an edge that the filter lets through is never a hit. Otherwise, if the edge has a
	 * wall normal, only motion whose xy dot product with that normal counts as negative under
	 * theUtil.lt0 is a hit.
	 */
	private static boolean isBoundaryHit(WingedEdge edge, Predicate<PathChange> pathFilter, PathChange pc, Tri enterTri, Point3d p, Vector3d dir, double radius, double edgeEnterT)
	{
		if (radius == 0.0) //Optimized cop-line code.
		{
			if (theUtil.lt0(edgeEnterT, TRI_EPSILON)) return false; //Edge is on wrong side.
			
			if (theUtil.eq0(edgeEnterT, TRI_EPSILON))
			{
				//Either on the edge, or exiting a corner. Either way, re-check.
				double side = edge.whichSide(dir, 1e-9);
				if (side != 0.0) enterTri = edge.getTri(side);
			}
			
			return edge.isBoundary() || !pathFilter.test(pc.set(enterTri, edge));
		}
		
		double side = edge.whichSide(dir, 1e-9);
		if (side == 0.0)
		{
			if (!edge.isBoundary() && pathFilter.test(pc.set(null, edge))) return false;
		}
		else
		{
			enterTri = edge.getTri(side);
			if (!edge.isBoundary() && pathFilter.test(pc.set(enterTri, edge))) return false;
		}
		
		//Moving into the wall (in 2D) counts as a hit.
		Pair<Vector3d, Point3d> norm = Util.getWallNorm(edge, p);
		// Without a wall normal, the edge counts as a hit only when dir points to one of its
		// sides, not when the motion runs parallel to it.
		if (norm == null) return side != 0.0;
		
		Vector3d wallNorm = norm.v1;
		double dot = wallNorm.x * dir.x + wallNorm.y * dir.y;
		return theUtil.lt0(dot, TRI_EPSILON);
	}
	
	/**
	 * Unboxes the extent computed by generateTriFinder.
	 */
	public double getModelExtents()
	{
		return d_cachedModelExtents;
	}
	
	/**
	 * Sweeps the agent shape from source along dir and returns the earliest boundary edge it
	 * touches before maxT, or null. Tris are explored best-first by the xy distance from source to
	 * the edge crossed into them. Each edge is tested against the circle of the shape's enclosing
	 * radius; for a PolygonShape it is also tested against the polygon sweep, whose times then
	 * replace the circle's. The result carries only the edge and its t, in units of dir's length.
	 */
	public EdgeCrossing getBoundaryHit(
			Tri tri, 
			Point3d source, 
			Vector3d dir, 
			Predicate<PathChange> pathFilter,
			double maxT,
			IAgentBodyShape shape)
	{
		final double radius = shape.getEnclosingRadius();
		
		// st receives the entry and exit times of the current edge test.
		double[] st = new double[2];
		Set<Tri> traversedTris = new IdentityHashSet<Tri>();
		PriorityQueue<QueuedTri> open = new PriorityQueue<QueuedTri>();
		
		WingedEdge bcrossEdge = null;
		double bcrossT = Double.MAX_VALUE;

		open.add(new QueuedTri(tri, 0));
		traversedTris.add(tri);
		
		// Converts the distance tolerance into t units; with TRI_EPSILON at 1e-6 and |dir| at 2,
		// the result is 5e-7.
		double ttol = TRI_EPSILON / dir.length();
		PathChange pc = new PathChange();
		
		final boolean isVehicle = shape instanceof PolygonShape;

		while (!open.isEmpty())
		{
			QueuedTri front = open.remove();
			tri = front.tri;

			for (int m=0; m<3; m++)
			{
				Tri adjTri = tri.t[m];
				// A neighbour is marked traversed when first seen, before its edge is tested, so
				// it can only be reached through that first edge.
				if (adjTri != null && !traversedTris.add(adjTri)) continue;
				
				WingedEdgeUse eu = tri.eu[m];
				
				if (!isVehicle)
				{
					if (!movingSphereLineSegIsect2d(source, radius, dir, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st, TRI_EPSILON)) continue;
				}
				else
				{
					// The circle test writes into a copy, so only the polygon test sets st; the
					// circle acts as a quick reject.
					double[] tempSt = { st[0], st[1] };
					if (!movingSphereLineSegIsect2d(source, radius, dir, eu.wedge.base.n1.p, eu.wedge.base.n2.p, tempSt, TRI_EPSILON)
						|| !movingPolygonLineSegIsect2d(eu.wedge, (PolygonShape)shape, dir, st, TRI_EPSILON)) continue;
				}
				
				double edgeEnterT = st[0];
				double edgeExitT = st[1];
				
				// Skips edges entered at or beyond maxT and edges left before the start. For a
				// non-zero radius, it also skips edges that are only touched at t 0 as the shape
				// leaves them.
				if (theUtil.ge(edgeEnterT, maxT, ttol) 
				|| theUtil.lt0(edgeExitT, ttol) 
				|| (theUtil.eq0(edgeExitT, ttol) && radius != 0.0)) continue; //Out of range, or whole line segment behind us
				
				if (isBoundaryHit(eu.wedge, pathFilter, pc, adjTri, source, dir, radius, edgeEnterT))
				{
					if (edgeEnterT < bcrossT)
					{
						// Hits before the start are clamped to 0. Lowering maxT to the best hit
						// prunes every later edge entered after it.
						bcrossT = Math.max(0.0, edgeEnterT);
						bcrossEdge = eu.wedge;
						if (bcrossT < maxT) maxT = bcrossT;
					}
					continue;
				}
				
				// A hit stops expansion through its edge, and exit edges are never crossed.
				if (adjTri == null || eu.wedge.isExit()) continue;
				
				double distSq = nearestDistToEdgeSq(source, eu.wedge);
				open.add(new QueuedTri(adjTri, distSq));
			}
		}
		
		if (bcrossEdge == null 
			//Boundary must be hit within maxT.
			|| bcrossT > maxT) return null;
		
		return new EdgeCrossing(null, bcrossEdge, null, null, null, null, bcrossT, EdgeCrossing.Type.BOUNDARY);
	}
	
	/**
	 * Sweeps the shape's points along dir against the edge's two endpoints, treated as a two-point
	 * convex polygon. t receives the entry and exit times.
	 */
	public static boolean movingPolygonLineSegIsect2d(WingedEdge wedge, PolygonShape shape, Vector3d dir, double[] t, double tol)
	{
		Point3d[] edgePoints = { wedge.p1(), wedge.p2() };
		return Inter.movingCPolyCPoly2d(shape.getPoints(), dir, edgePoints, t, tol);
	}
	
	/**
	 * Finds when a circle of radius sphereRadius, moving from sphereCenter with velocity
	 * sphereVel, overlaps the segment l1-l2, with everything flattened to z=0. t receives the
	 * entry and exit times in velocity units. A zero radius becomes a ray-segment test whose
	 * single hit time fills both slots. Otherwise the segment becomes a capsule centred at its
	 * midpoint with a unit axis: (0,0)-(4,0) gives centre (2,0), axis (1,0) and length 4. A
	 * segment with no xy length gets a z axis of length 1. An entry time equal to the exit time
	 * within epsilon counts as no overlap.
	 */
	public static boolean movingSphereLineSegIsect2d(Point3d sphereCenter, double sphereRadius, Vector3d sphereVel, Point3d l1, Point3d l2, double[] t, double epsilon)
	{
		if (sphereRadius == 0.0)
		{
			Point3d isect = Inter.copRayLineSeg(
					new Point3d(sphereCenter.x, sphereCenter.y, 0), 
					new Vector3d(sphereVel.x, sphereVel.y, 0), 
					new Point3d(l1.x, l1.y, 0), 
					new Point3d(l2.x, l2.y, 0), t, epsilon);
			
			if (isect != null) t[1] = t[0];
			return isect != null;
		}
		
		double cx = (l1.x + l2.x) * 0.5;
		double cy = (l1.y + l2.y) * 0.5;
		double ax = l2.x - l1.x;
		double ay = l2.y - l1.y;
		double az = 0;
		double capLen = Math.sqrt(ax*ax + ay*ay);
		
		if (capLen != 0)
		{
			double icaplen = 1.0 / capLen;
			ax *= icaplen;
			ay *= icaplen;
		}
		else
		{
			ax = ay = 0;
			az = 1;
			capLen = 1;
		}

		boolean isected = Inter3D.rayCapsuleIsect(
					sphereCenter.x, sphereCenter.y, 0,
					sphereVel.x, sphereVel.y, 0,
					cx, cy, 0,
					ax, ay, az, capLen, 
					sphereRadius, t, epsilon);
		
		if (!isected) return false;
		return !theUtil.eq(t[0], t[1], epsilon);
	}
	
	/**
	 * Returns the part of l1-l2, as parameters in [0,1], that lies within r of c1-c2 in xy, or
	 * null. It moves a circle of radius r from l1 with velocity l2-l1, so time equals position
	 * along the segment. For example, l1 (0,0), l2 (10,0) and a capsule around (5,-1)-(5,1) with r
	 * of 1 give about [0.4,0.6]. Clamping drops times outside the segment, and an interval that
	 * collapses to a point is treated as no hit.
	 */
	private static double[] lineSegCapsuleIsect2d(Point3d l1, Point3d l2, Point3d c1, Point3d c2, double r, double epsilon)
	{
		Vector3d ldir = inferno.geom.Inter.vector(l1, l2);
		double[] t = new double[2];
		
		boolean result = movingSphereLineSegIsect2d(l1, r, ldir, c1, c2, t, epsilon);
		if (!result) return null;
		
		thunderheadeng.geometry.Util.clampTs(t, 0, 1);
		
		if (theUtil.eq(t[0], t[1], epsilon)) return null; //Corner case where line seg is similar to one of the caps.
		assert t[0] < t[1];
		return t;
	}
	
	/**
	 * Traces from source along dir for at most maxT. Failures are logged at SEVERE before being
	 * rethrown.
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d source, Vector3d dir, Predicate<PathChange> pathFilter, double maxT) throws CrossedEdgesException
	{
		try
		{
			return getCrossedEdgesImpl(tri, source, dir, null, null, pathFilter, maxT);
		}
		catch (CrossedEdgesException e)
		{
			LOGGER.log(Level.SEVERE, e.toString(), e);
			throw e;
		}
	}
	
	/**
	 * Returns null at once when both ends are in the same tri. The direction is normalized, so
	 * crossing t values are distances. Inside, the unbounded maxT is replaced by the distance to
	 * dest.
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d source, Tri destTri, Point3d dest, Predicate<PathChange> pathFilter) throws CrossedEdgesException
	{
		if (tri == destTri) return null;
		
		try
		{
			Vector3d dir = Util3D.vector(source, dest);
			Util3D.safeNormalize(dir, 0);
			return getCrossedEdgesImpl(tri, source, dir, destTri, dest, pathFilter, Double.MAX_VALUE);
		}
		catch (CrossedEdgesException e)
		{
			LOGGER.log(Level.SEVERE, e.toString(), e);
			throw e;
		}
	}
	
	/**
	 * Walks depth-first from tri along the straight path from source to dest, building a
	 * parent-linked chain of EdgeCrossing objects with t in units of dir. It finishes on reaching
	 * destTri when one is given, and otherwise on reaching a tri that contains dest exactly.
	 * Returns null when the start already finishes, and returns the finalized last crossing when a
	 * boundary or exit is met or the finish tri is entered. Throws when the walk runs out of tris
	 * before finishing.
	 */
	private EdgeCrossing getCrossedEdgesImpl(Tri tri, Point3d source, Vector3d dir, Tri destTri, Point3d dest, Predicate<PathChange> pathFilter, double maxT) throws CrossedEdgesException
	{
		//Unbounded trace: limit it to beyond the model extents.
		if (maxT == Double.MAX_VALUE)
		{
			// Caps an unbounded trace at 1.5 times the model diagonal, converted to t units by
			// dividing by |dir|.
			double extent = getModelExtents() * 1.5;
			maxT = extent / dir.length();
		}
		
		// Makes dest and maxT consistent: a missing dest is placed at maxT along dir, and a given
		// dest sets maxT to its distance divided by |dir|.
		if (dest == null) dest = Util3D.linePoint(source, dir, maxT);
		else maxT = source.distance(dest) / dir.length();
		
		final Predicate<Tri> isFinished;
		if (destTri != null)
		{
			assert dest != null;
			isFinished = t -> t == destTri;
		}
		else
		{
			final Point3d finalDest = dest;
			isFinished = t -> t.containsExact(finalDest);
		}
		
		if (isFinished.test(tri)) return null;
		
		double[] st = new double[2];
		Set<Tri> traversedTris = new IdentityHashSet<Tri>();
		Deque<EdgeCrossNode> open = new ArrayDeque<EdgeCrossNode>();
		open.add(new EdgeCrossNode(tri, null));
		PathChange pc = new PathChange();
		
		while (!open.isEmpty())
		{
			EdgeCrossNode node = open.pop();
			tri = node.tri;
			if (!traversedTris.add(tri)) continue;
			
			for (int m=0; m<3; m++)
			{
				Tri adjTri = tri.t[m];
				if (adjTri != null && traversedTris.contains(adjTri)) continue;
				
				WingedEdgeUse eu = tri.eu[m];
				Util.CopLineLine isectTest;
				// From the start tri, the test uses the bounded segment from source to dest. After
				// a crossing, it tests the unbounded line through those points against the edge.
				if (node.crossing == null) isectTest = Util.copLineSegLineSegExact(source, dest, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st);
				else isectTest = Util.copLineLineSegExact(source, dest, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st);
				
				if (isectTest == Util.CopLineLine.INTERSECT)
				{
					// st[0] is the fraction of the way from source to dest, so multiplying it by
					// maxT gives t along dir: st[0] of 0.25 with maxT of 8 gives 2. Slightly
					// negative values are clamped to 0.
					double dirCrossT = st[0] * maxT;
					if (dirCrossT < 0) dirCrossT = 0;
					double edgeCrossT = st[1];
					Point3d crossLoc = Util3D.linesegPoint(eu.wedge.base.n1.p, eu.wedge.base.n2.p, edgeCrossT);
					
					// A zero-radius hit from isBoundaryHit is a terminal BOUNDARY, an exit edge is
					// a terminal EXIT, and anything else is a CROSS. For a one-sided edge, the
					// current tri is recorded as the entered one.
					boolean boundary = isBoundaryHit(eu.wedge, pathFilter, pc, adjTri, source, dir, 0, dirCrossT);
					EdgeCrossing.Type ctype;
					if (boundary) ctype = EdgeCrossing.Type.BOUNDARY;
					else if (eu.wedge.isExit()) ctype = EdgeCrossing.Type.EXIT;
					else ctype = EdgeCrossing.Type.CROSS;
					
					Tri crossedTri = adjTri == null ? tri : adjTri;
					// Each crossing gets its own copy of dir, because finalizeCrossings rewrites
					// tangentVel in place.
					EdgeCrossing crossing = new EdgeCrossing(node.crossing, eu.wedge, crossLoc, crossedTri, dest, new Vector3d(dir), dirCrossT, ctype);
					
					if (ctype.terminal || isFinished.test(adjTri))
					{
						crossing.finalizeCrossings();
						return crossing;
					}
					
					//Starting exactly on this edge: don't cross it if the destination lies on its positive side.
					if (node.crossing == null && st[0] == 0.0)
					{
						// Applies only when the trace starts exactly on the edge: when orient2d of
						// dest against the edge use n1 to n2 is positive, the edge is not crossed.
						Point3d l1 = eu.n1().p;
						Point3d l2 = eu.n2().p;
						double orient = PreciseGeom.orient2d(l1.x, l1.y, l2.x, l2.y, dest.x, dest.y);
						if (orient > 0) continue;
					}
					
					open.push(new EdgeCrossNode(adjTri, crossing));
				}
				else if (isectTest == Util.CopLineLine.COLINEAR)
				{
					// An edge that runs along the path marks its neighbour as traversed, so the
					// walk does not enter that neighbour.
					traversedTris.add(adjTri);
				}
			}
		}
		
		throw new CrossedEdgesException();
	}
	
	/**
	 * Accepts every path change and turns a failure into null, so null means either that the trace
	 * finished with no crossing or that it failed.
	 */
	public EdgeCrossing getCrossedEdgesNoEx(Tri tri, Point3d source, Vector3d dir, double maxT)
	{
		try
		{
			return getCrossedEdgesImpl(tri, source, dir, null, null, Predicates.alwaysTrue(), maxT);
		}
		catch (CrossedEdgesException e)
		{
			return null;
		}
	}
	
	/**
	 * Intersects the line with the tri's plane and keeps the point only if the tri contains it
	 * exactly.
	 */
	private static Point3d lineTriIntersection(Point3d l1, Vector3d lineDir, Tri tri)
	{
		Point3d isect = Inter.linePlane(l1, lineDir, tri.plane, 0);
		if (isect == null) return null;
		
		return tri.containsExact(isect) ? isect : null;
	}
	
	/**
	 * Accepts a change when PathFilters.filterEdges with EdgeFilters.rejectAllBoundaries rejects
	 * it, or when filter rejects it.
	 */
	public static Predicate<PathChange> acceptBoundaries(Predicate<PathChange> filter)
	{
		return rejectBoundaries(filter).negate();
	}
	
	private static Predicate<PathChange> rejectBoundaries(Predicate<PathChange> filter)
	{
		Predicate<WingedEdge> edgeFilter = EdgeFilters.rejectAllBoundaries();
		return Predicates.and(PathFilters.filterEdges(edgeFilter), filter);
	}
	
	public boolean isPathObstructed(TriPoint source, TriPoint dest, double radius, Predicate<WingedEdge> edgeCrossFilter)
	{
		return isPathObstructed(source.tri, source.p, dest.tri, dest.p, radius, edgeCrossFilter);
	}
	
	/**
	 * Returns the tri on the side dir points toward: t1 for a positive side value and t2 for a
	 * negative one. Returns null when dir runs along the edge within tol.
	 */
	public static Tri whichSide(WingedEdge edge, Vector3d dir, double tol)
	{
		double side = edge.whichSide(dir, tol);
		if (side == 0.0) return null;
		
		return (side > 0.0) ? edge.t1 : edge.t2;
	}
	
	/**
	 * Any finite obstruction distance, including 0, counts as obstructed.
	 */
	public boolean isPathObstructed(Tri srcTri, Point3d source, Tri dstTri, Point3d dest, double radius, Predicate<WingedEdge> edgeCrossFilter)
	{
		return Double.isFinite(getPathObstructionDist(srcTri, source, dstTri, dest, radius, edgeCrossFilter));
	}
	
	public double getPathObstructionDist(TriPoint source, TriPoint dest, double radius, Predicate<WingedEdge> edgeCrossFilter)
	{
		return getPathObstructionDist(source.tri, source.p, dest.tri, dest.p, radius, edgeCrossFilter);
	}
	
	/**Returns the distance to the first obstruction, or positive infinity if the path is clear.*/
	public double getPathObstructionDist(Tri srcTri, Point3d source, Tri dstTri, Point3d dest, double radius, Predicate<WingedEdge> edgeCrossFilter)
	{
		// Walks depth-first from srcTri along the path from source to dest, swept by a circle of
		// the given radius. Returns the distance to the first blocking edge, 0 for an immediate
		// block, or positive infinity when dest is reached. The path vector is projected along z
		// onto the source plane and normalized, so distances are measured along that direction.
		// Blocking edges are boundaries, exits when dstTri is given, and edges that
		// edgeCrossFilter rejects, unless such an edge sits at the destination's own distance.
		if (srcTri == null) return Double.POSITIVE_INFINITY;
		
		double[] st = new double[2];
		Set<Tri> traversedTris = new IdentityHashSet<Tri>();
		Vector3d vec = Util3D.vector(source, dest);
		Util.projectAlongZEq(srcTri.plane, vec);
		
		//Zero-length path: only a shared edge between the tris can obstruct it.
		if (Util.safeNormalize(vec, 1e-9) == 0)
		{
			// With a zero-length path, only an edge shared by the two tris can block, and only
			// when it is a boundary or the filter rejects it. Tris that share no edge count as
			// clear.
			if (srcTri == dstTri || dstTri == null) return Double.POSITIVE_INFINITY;
			
			WingedEdge sharedEdge = Util.getSharedEdge(srcTri, dstTri);
			if (sharedEdge == null) return Double.POSITIVE_INFINITY;
			
			return !sharedEdge.isBoundary() && edgeCrossFilter.test(sharedEdge) ? Double.POSITIVE_INFINITY : 0;
		}
		
		//Purely vertical travel off a non-vertical tri to another tri is obstructed.
		if (dstTri != null && dstTri != srcTri && theUtil.eq(Math.abs(vec.z), 1, 1e-12) 
			&& !theUtil.eq0(srcTri.plane.z, 1e-12)) return 0;
		
		// With a destination tri, this filter rejects every change, so isBoundaryHit decides from
		// geometry alone. Without one, it accepts every change, so only boundary edges can be
		// confirmed as hits.
		Predicate<PathChange> doubleCheckFilter = Predicates.always(dstTri == null);
		Tri endTri = null;
		// endTri and maxDist hold whichever is nearer: the destination reached or the first block.
		// A block resets endTri to null.
		double maxDist = Double.POSITIVE_INFINITY;
		Stack<Pair<Tri, Tri>> open = new Stack<>();
		open.add(new Pair<Tri, Tri>(null, srcTri));
		PathChange pc = new PathChange();
		
		while (!open.isEmpty())
		{
			Pair<Tri, Tri> triEntry = open.pop();
			Tri prevTri = triEntry.v1;
			Tri tri = triEntry.v2;
			traversedTris.add(tri);
			
			// Without a destination tri, any tri whose polygon contains dest within TRI_EPSILON
			// counts as final.
			boolean inFinalTri = dstTri != null 
				? tri == dstTri 
				: Inter.pointOnPoly(dest, tri.plane, TRI_EPSILON, tri.v[0].p, tri.v[1].p, tri.v[2].p);
			
			if (inFinalTri)
			{
				// Distance of dest along the unit path vector; for example, 5 when dest is 5 units
				// ahead.
				double dist = Util3D.tOnLine(source, vec, dest);
				if (dist < maxDist)
				{
					endTri = tri;
					maxDist = dist;
				}
			}
			
			for (int m=0; m<3; m++)
			{
				Tri adjTri = tri.t[m];
				WingedEdgeUse eu = tri.eu[m];
				
				if (adjTri != null && traversedTris.contains(adjTri)) continue;
				// Without a destination tri, the walk never passes through exit edges.
				if (eu.wedge.isExit() && dstTri == null) continue;
				if (!movingSphereLineSegIsect2d(source, radius, vec, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st, TRI_EPSILON)) continue;
				
				double edgeEnterDist = st[0];
				double edgeExitDist = st[1];
				
				// Edges entered at or after the best distance so far cannot change the result.
				// From the source tri, edges left before the start lie behind the path. A non-zero
				// radius also ignores edges it only touches as it leaves them.
				if (theUtil.ge(edgeEnterDist, maxDist, TRI_EPSILON)) continue;
				if (prevTri == null && theUtil.lt0(edgeExitDist, TRI_EPSILON)) continue;
				if (radius != 0.0 && theUtil.eq0(edgeExitDist, TRI_EPSILON)) continue;
				
				// Clamping makes edges that already overlap the circle at the start report a
				// distance of 0.
				if (edgeExitDist < 0) edgeExitDist = 0;
				if (edgeEnterDist < 0) edgeEnterDist = 0;
				
				// The midpoint test lets a rejected edge through when it lies at the destination's
				// distance, so a destination sitting on such an edge is still reached.
				if (eu.wedge.isBoundary() 
					|| (eu.wedge.isExit() && dstTri != null)
					|| (!edgeCrossFilter.test(eu.wedge) 
						&& (endTri == null || !theUtil.eq((edgeEnterDist + edgeExitDist) * 0.5, maxDist, TRI_EPSILON))))
				{
					if (edgeEnterDist >= maxDist) continue;
					
					if (isBoundaryHit(eu.wedge, doubleCheckFilter, pc, adjTri, source, vec, radius, edgeEnterDist))
					{
						// A confirmed block replaces any destination found further along and
						// becomes the new cut-off.
						endTri = null;
						maxDist = edgeEnterDist;
						continue;
					}
				}
				
				if (adjTri == null) continue;
				
				//Starting exactly on this edge: don't cross it if the destination lies on its positive side.
				if (prevTri == null && theUtil.eq0(edgeEnterDist, TRI_EPSILON))
				{
					// Applies the same start-on-edge rule as getCrossedEdgesImpl: a positive
					// orient2d for dest against the edge use means the edge is not crossed.
					Point3d l1 = eu.n1().p;
					Point3d l2 = eu.n2().p;
					double orient = PreciseGeom.orient2d(l1.x, l1.y, l2.x, l2.y, dest.x, dest.y);
					if (orient > 0) continue;
				}
				
				open.push(new Pair<Tri, Tri>(tri, adjTri));
			}
		}
		
		// If a given destination tri was never reached, returns the block distance. If the
		// destination was reached, returns infinity. Otherwise returns maxDist, which stays
		// infinite when nothing blocked.
		if (dstTri != null && endTri == null)
		{
			assert !Double.isInfinite(maxDist);
			return maxDist;
		}
		
		if (endTri != null) return Double.POSITIVE_INFINITY;
		return maxDist;
	}
	
	/**
	 * Combines a point trace with a shape sweep. The point trace through getCrossedEdges may end
	 * early at a boundary or exit, which caps maxT; the sweep then looks for the first wall the
	 * shape touches within that cap. Without a wall hit, the result ends where the point trace
	 * ended and names the exit edge if the trace stopped there. With a wall hit, the position at
	 * the wall's t is recovered from the crossing chain. Returns null when the point trace fails.
	 */
	public ShapeTrace traceMovingShape(TriPoint source, Vector3d vec, Predicate<PathChange> pathFilter, double maxT, IAgentBodyShape shape)
	{
		EdgeCrossing crossing;
		try
		{
			crossing = getCrossedEdges(source.tri, source.p, vec, pathFilter, maxT);
		}
		catch (CrossedEdgesException e)
		{
			return null;
		}
		
		if (crossing != null && crossing.type.terminal) maxT = crossing.t;
		
		EdgeCrossing wallHit = getBoundaryHit(source.tri, source.p, vec, pathFilter, maxT, shape);
		if (wallHit == null)
		{
			TriPoint loc;
			WingedEdge exit;
			if (crossing == null)
			{
				loc = Util.traceInTri(source.tri, source.p, vec, maxT);
				exit = null;
			}
			else
			{
				loc = new TriPoint(crossing.enterLoc.tri, crossing.destPt);
				exit = crossing.type == EdgeCrossing.Type.EXIT ? crossing.edge : null;
			}
			
			return new ShapeTrace(loc, maxT, null, exit);
		}
		
		TriPoint result = EdgeCrossing.find(source, vec, crossing, wallHit.t);
		return new ShapeTrace(result, wallHit.t, wallHit.edge, null);
	}
	
	public boolean isEdgeTravellable(WingedEdge edge, double radius)
	{
		// Reads the trim cached for the smallest radius not below radius. An edge without a
		// SplitEdge is untrimmed and travellable; a trimmed edge is travellable only while it
		// keeps at least one interval. Edge ids index these arrays, so every id must be below the
		// edge count.
		SplitEdge[] shortenedEdges = getShortenedEdges(radius);
		assert shortenedEdges != null;
		
		SplitEdge sedge = shortenedEdges[edge.id];
		return sedge == null || sedge.splits.length > 0;
	}
	
	/**
	 * An untrimmed edge returns edgePt itself. Otherwise returns the nearest point of the
	 * remaining intervals, or null when findClosest finds none.
	 */
	public TriPoint getUnobstructedPointOnEdge(double r, TriPoint edgePt, WingedEdge edge)
	{
		SplitEdge sedge = getShortenedEdge(r, edge);
		if (sedge == null) return edgePt;
		
		Point3d closest = sedge.findClosest(edgePt.p);
		return closest == null ? null : new TriPoint(edgePt.tri, closest, edge);
	}
	
	public SplitEdge getShortenedEdge(double r, WingedEdge edge)
	{
		// A null result means the edge is untrimmed at that radius.
		SplitEdge[] shortenedEdges = getShortenedEdges(r);
		assert shortenedEdges != null;
		return shortenedEdges[edge.id];
	}
	
	public static class CrossedEdgesException extends Exception
	{
		private static final long serialVersionUID = 1L;
		@Override
		public String getLocalizedMessage()
		{
			return "Could not finish edge crossing";
		}
	}
	
	/**
	 * One edge crossing of a trace. parent links back to the previous crossing, so the last
	 * crossing heads the chain. t is measured in units of the trace direction, and compareTo
	 * orders crossings by it.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing>
	{
		public EdgeCrossing parent;
		public final WingedEdge edge;
		/**Location where the edge is crossed.*/
		public final TriPoint enterLoc;
		/**
		 * Before finalizeCrossings this is a copy of the trace direction; afterwards it is the
		 * velocity from enterLoc toward the next crossing.
		 */
		public final Vector3d tangentVel;
		/**Destination point of the traced path; projected onto the final
		 * crossing's plane by finalizeCrossings().*/
		public final Point3d destPt;
		public final double t;
		
		public enum Type
		{
			/**Hit wall*/
			BOUNDARY(true), 
			/**Hit door*/
			EXIT(true), 
			/**Struck edge with another tri on other side.*/
			CROSS(false);
			
			/**Stop immediately if this is the case.*/
			public final boolean terminal;
			
			Type(boolean terminal)
			{
				this.terminal = terminal;
			}
		};
		public final Type type;
		
		public EdgeCrossing(EdgeCrossing parent, WingedEdge edge, Point3d loc, Tri dstTri, Point3d dstPt, Vector3d tangentVel, double t, Type type)
		{
			this.parent = parent;
			this.enterLoc = new TriPoint(dstTri, loc, edge);
			this.destPt = dstPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
			this.type = type;
		}

		@Override
		public int compareTo(EdgeCrossing o)
		{
			return Double.compare(t, o.t);
		}
		
		/**
		 * Position at absolute trace time t, moved from the entry point by the time elapsed since
		 * this crossing.
		 */
		public TriPoint traverseInTriangle(double t)
		{
			return Util.traverseSingleTriangle(enterLoc, tangentVel, t - this.t);
		}
		
		/**@param start The start point on the mesh
		 * @param startDir The direction of travel
		 * @param lastCrossing The latest crossing found
		 * @param t The distance traveled
		 * @return The result point of the traversal*/
		public static TriPoint find(TriPoint start, Vector3d startDir, EdgeCrossing lastCrossing, double t)
		{
			// Walks back to the latest crossing strictly before t. With crossings at 2 and 5, a t
			// of 3 picks the crossing at 2 and moves 1 time unit along its tangent, while a t of
			// exactly 2 falls back to the start tri. With no earlier crossing, the point is traced
			// inside the start tri.
			EdgeCrossing crossing = lastCrossing;
			while (crossing != null && t <= crossing.t)
			{
				crossing = crossing.parent;
			}
			
			if (crossing == null) return Util.traceInTri(start.tri, start.p, startDir, t); //In starting tri
			
			return new TriPoint(crossing.enterLoc.tri, Util3D.linePoint(crossing.enterLoc.p, crossing.tangentVel, t - crossing.t));
		}
		
		public List<EdgeCrossing> flatten()
		{
			// The chain from the first crossing to this one.
			Deque<EdgeCrossing> queue = new ArrayDeque<EdgeCrossing>();
			EdgeCrossing currcross = this;
			while (currcross != null)
			{
				queue.addFirst(currcross);
				currcross = currcross.parent;
			}
			
			return new ArrayList<Mesh.EdgeCrossing>(queue);
		}
		
		/**Projects the destination point and velocity onto the final plane along z.
		 * Populates parent tangents (but if the t difference is too small, uses 0 vector).*/
		public void finalizeCrossings()
		{
			// Projects the destination point and the last tangent in place onto the final tri's
			// plane along z. It then walks back, setting each earlier tangent to the step to the
			// next entry point divided by the time between them. For example, an entry at (0,0,0)
			// at t 1 followed by one at (2,0,1) at t 3 gives (1,0,0.5). Gaps within TRI_EPSILON
			// get a zero vector instead of dividing by a near-zero time.
			EdgeCrossing crossing = this;
			Util.projectAlongZ(crossing.destPt, crossing.destPt, crossing.enterLoc.tri.plane);
			
			Util.projectAlongZEq(crossing.enterLoc.tri.plane, crossing.tangentVel);
			
			EdgeCrossing nextCrossing = crossing;
			crossing = crossing.parent;
			while (crossing != null)
			{
				double tdiff = (nextCrossing.t - crossing.t);
				
				if (theUtil.gt0(tdiff, TRI_EPSILON))
				{
					crossing.tangentVel.sub(nextCrossing.enterLoc.p, crossing.enterLoc.p);
					crossing.tangentVel.scale(1.0 / tdiff);
				}
				else crossing.tangentVel.set(0, 0, 0);
				
				nextCrossing = crossing;
				crossing = crossing.parent;
			}
		}
		
		public boolean isValid(SplitEdge[] sedges)
		{
			// Returns false when any crossed edge is trimmed and is either not travellable or not
			// crossable at the crossing point's parameter.
			EdgeCrossing crossing = this;
			while (crossing != null)
			{
				SplitEdge sedge = sedges[crossing.edge.id];
				if (sedge != null)
				{
					if (!sedge.isTravellable()) return false;
					double t = sedge.get(crossing.enterLoc.p);
					if (!sedge.isCrossable(t)) return false;
				}
				
				crossing = crossing.parent;
			}
			
			return true;
		}
	}
	
	/**The crossing is null for the start node.*/
	private static class EdgeCrossNode
	{
		/**
		 * crossing is the chain built so far when this tri was entered. The start node has none,
		 * which also selects the bounded segment test.
		 */
		public final Tri tri;
		public final EdgeCrossing crossing;

		public EdgeCrossNode(Tri tri, EdgeCrossing crossing)
		{
			this.tri = tri;
			this.crossing = crossing;
		}
	}
	
	/**
	 * Priority-queue entry ordered by ascending criteria, so the nearest queued tri comes out
	 * first.
	 */
	private static class QueuedTri implements Comparable<QueuedTri>
	{
		public final Tri tri;
		public final double criteria;

		public QueuedTri(Tri tri, double criteria)
		{
			this.tri = tri;
			this.criteria = criteria;
		}

		@Override
		public int compareTo(QueuedTri o)
		{
			return Double.compare(criteria, o.criteria);
		}
	}

	/**
	 * Recomputes trimming after boundary changes. Every shrinkable changed edge is redone, plus
	 * every shrinkable edge within the largest cached radius of a changed edge, which covers all
	 * smaller radii too. Does nothing when no radius is cached.
	 */
	public void reshrinkEdgesFromBoundary(KB kb, Collection<WingedEdge> changedBoundaryEdges)
	{
		if (d_trimmedMeshes.isEmpty()) return;
		final MTProcessor mtproc = getMtProc(kb);
		
		Set<WingedEdge> internalEdges = new LinkedIdentityHashSet<>();
		internalEdges.addAll(theUtil.filter(changedBoundaryEdges, e -> isShrinkable(e)));
		
		final List<WingedEdge> testEdges = asRandomAccessList(changedBoundaryEdges);
		
		try
		{
			// One set per worker thread, indexed by thread index, so parallel tasks never add to
			// the same set. internalEdges is only read during this phase, and the sets are merged
			// afterwards.
			List<Collection<WingedEdge>> tempEdges = new ArrayList<>(mtproc.getNumThreads());
			for (int m=0; m<mtproc.getNumThreads(); m++)
			{
				tempEdges.add(new LinkedIdentityHashSet<>());
			}
			
			final double maxRadius = d_trimmedMeshes.lastKey();
			
			mtproc.process(testEdges, (item, tix, ix) -> {
				final WingedEdge edge = (WingedEdge)item;
				
				final Collection<WingedEdge> edges = tempEdges.get(tix);
				
				//Collect shrinkable edges within the largest radius of the changed edge.
				getCloseEdges(edge, maxRadius, nearEdge -> {
					if (isShrinkable(nearEdge) && !internalEdges.contains(nearEdge))
					{
						edges.add(nearEdge);
					}
				});
			});
				
			internalEdges.addAll(theUtil.flatMap(tempEdges, elist -> elist));
			
			reshrinkInternalEdgesFromBoundary(kb, internalEdges);
		}
		catch (ExecutionException e)
		{
			// Rethrows the worker's failure as an unchecked exception.
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Makes two parallel passes over every cached radius. The first recomputes each listed
	 * shrinkable edge's SplitEdge and writes it in place into that radius's array. The second
	 * rebuilds each radius's door map from the updated arrays, so it must run after the first.
	 */
	public void reshrinkInternalEdgesFromBoundary(KB kb, Collection<WingedEdge> edges)
	{
		if (edges.isEmpty() || d_trimmedMeshes.isEmpty()) return;
		
		final MTProcessor mtproc = getMtProc(kb);
		List<WingedEdge> edgeList = asRandomAccessList(edges);
		List<Entry<Double, TrimInfo>> entries = getTrimmedEdgesList();
		
		try
		{
			// One task per radius-and-edge pair, decoded from a flat index. With 3 radii and 4
			// edges the indices run from 0 to 11, and index 9 means radius 2, edge 1. Each task
			// writes to a distinct slot.
			mtproc.process(entries.size() * edgeList.size(), ix -> {
				Entry<Double, TrimInfo> entry = entries.get(ix / edgeList.size());
				WingedEdge wedge = edgeList.get(ix % edgeList.size());
				
				TrimInfo ti = entry.getValue();
				final SplitEdge[] shortenedTs = ti.edges;
				
				if (isShrinkable(wedge)) shortenedTs[wedge.id] = shrinkInternalEdgeFromBoundary(wedge, ti.radius);
			});
			mtproc.process(entries, (item, tix, ix) -> {
				Entry<Double, TrimInfo> entry = (Entry<Double, TrimInfo>)item;
				TrimInfo ti = entry.getValue();
				
				Map<ANode, SplitDoor> trimmedDoors = getTrimmedDoors(ti.edges);
				
				// setValue writes through to the sorted map, because the cached list holds the
				// map's own entries.
				entry.setValue(new TrimInfo(ti.radius, ti.edges, trimmedDoors));
			});
		}
		catch (ExecutionException e)
		{
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Depth-first walk from both tris of seedEdge. It reports each other edge once if any part of
	 * it lies within radius of seedEdge in xy, and it crosses into a neighbour only through
	 * reported edges. Touching at a single point does not count, because lineSegCapsuleIsect2d
	 * drops collapsed intervals.
	 */
	public void getCloseEdges(WingedEdge seedEdge, double radius, Consumer<WingedEdge> result)
	{
		final Point3d pedge1 = seedEdge.base.n1.p;
		final Point3d pedge2 = seedEdge.base.n2.p;
		
		Stack<Tri> open = new Stack<Tri>();
		Set<WingedEdge> closedEdges = new IdentityHashSet<WingedEdge>();
		Set<Tri> closedTris = new IdentityHashSet<Tri>();
		// Pushes a tri only the first time it is seen; the null neighbours of one-sided edges are
		// ignored.
		Predicate<Tri> openTri = tri -> {
			if (tri != null && closedTris.add(tri))
			{
				open.push(tri);
				return true;
			}
			return false;
		};
		openTri.test(seedEdge.t1);
		openTri.test(seedEdge.t2);
		
		while (!open.isEmpty())
		{
			final Tri tri = open.pop();
			
			for (int m=0; m<3; m++)
			{
				WingedEdge wedge = tri.eu[m].wedge;
				if (wedge == seedEdge || !closedEdges.add(wedge)) continue;
				
				double[] wholeEdgeIsect = lineSegCapsuleIsect2d(pedge1, pedge2, wedge.base.n1.p, wedge.base.n2.p, radius, TRI_EPSILON);
				if (wholeEdgeIsect == null) continue; 
				
				result.accept(wedge);
				
				//Continue expanding only across edges within the radius.
				openTri.test(tri.t[m]);
			}
		}
	}
	
	/**
	 * Computes a fresh trim for each radius and stores it, replacing any existing entry for the
	 * same radius. Then clears the cached entry list so that it picks up the new keys.
	 */
	public void shrinkInternalEdgesFromBoundary(Collection<Double> radii)
	{
		for (Double radius : radii)
		{
			SplitEdge[] trimmedMesh = shrinkInternalEdgesFromBoundary(radius);
			
			Map<ANode, SplitDoor> trimmedDoors = getTrimmedDoors(trimmedMesh);
			
			d_trimmedMeshes.put(radius, new TrimInfo(radius, trimmedMesh, trimmedDoors));
		}
		
		d_cachedTrimmedMeshEntries.clear();
	}

	/**
	 * Builds, once per door node that has geometry, the door-wide t intervals that are still open.
	 * An untrimmed door edge contributes its whole span from vt[m] to vt[m+1], so vt must hold one
	 * more value than edges. A trimmed edge contributes its split ts mapped to door t. An empty
	 * result gives a door with no intervals. The single interval [0,1] means untrimmed, for which
	 * computeIfAbsent stores no entry. Anything else gives a SplitDoor of those ts.
	 */
	private Map<ANode, SplitDoor> getTrimmedDoors(SplitEdge[] splitEdges)
	{
		Map<ANode, SplitDoor> result = new LinkedIdentityHashMap<>();
		
		for (WingedEdge edge : d_edges)
		{
			if (edge.isDoor() && edge.getDoorNode().getDoorGeom() != null)
			{
				result.computeIfAbsent(edge.getDoorNode(), door -> {
					
					DoorGeom dg = door.getDoorGeom();
					List<WingedEdge> dedges = dg.edges;
					assert dg != null;
					
					List<Double> splits = new ArrayList<>();
					for (int m=0; m<dedges.size(); m++)
					{
						WingedEdge dedge = dedges.get(m);
						SplitEdge sedge = splitEdges[dedge.id];
						
						if (sedge == null)
						{
							splits.add(dg.vt[m]);
							splits.add(dg.vt[m+1]);
						}
						else for (double splitT : sedge.splits)
						{
							splits.add(dg.toDoorT(m, splitT));
						}
					}
					
					/*Now eliminate 0-length intervals.*/
					for (int m=2; m<splits.size();)
					{
						// Removes the shared end and start of adjoining intervals, so 0, 0.5, 0.5,
						// 1 becomes 0, 1. After a removal, the same index is checked again.
						double prevt = splits.get(m-1);
						double currt = splits.get(m);
						
						if (theUtil.eq(prevt, currt, 1e-9))
						{
							splits.remove(m);
							splits.remove(m-1);
							continue;
						}
						
						m += 2;
					}
						
					if (splits.isEmpty())
					{
						return new SplitDoor(door, new double[0]);
					}
					else if (splits.size() == 2 && theUtil.eq0(splits.get(0), 1e-9) && theUtil.eq(splits.get(1), 1, 1e-9))
					{
						return null;
					}
					else
					{
						return new SplitDoor(door, theUtil.toDoubleArray(splits));
					}
				});
			}
		}
		
		return result;
	}

	/**
	 * Array indexed by edge id. Slots stay null for non-shrinkable edges and for edges the trim
	 * leaves whole.
	 */
	private SplitEdge[] shrinkInternalEdgesFromBoundary(double radius)
	{
		final SplitEdge[] shortenedTs = new SplitEdge[d_edges.length];
		
		for (WingedEdge wedge : d_edges)
		{
			if (isShrinkable(wedge)) shortenedTs[wedge.id] = shrinkInternalEdgeFromBoundary(wedge, radius);
		}
		
		return shortenedTs;
	}
	
	private static Point3d pOnEdge(WingedEdge edge, double t)
	{
		return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
	}

	/**
	 * Marks the stretches of internalEdge that lie within radius, in xy, of an edge it should
	 * shrink from, and returns what remains as a SplitEdge, or null when nothing is blocked. Tris
	 * are walked depth-first from both sides of the edge, and each edge is examined once. The walk
	 * passes through every edge within radius, whether or not that edge blocks.
	 */
	private SplitEdge shrinkInternalEdgeFromBoundary(WingedEdge internalEdge, double radius)
	{
		Map<Double, List<WingedEdge>> edgeHoles = new TreeMap<>();
		
		//Remaining unblocked range of the edge; narrowed when a hit reaches an endpoint.
		double t1 = 0;
		// t1 and t2 bound the still-open part of internalEdge, and pedge1-pedge2 is that part.
		// Capsule results are relative to this part and are mapped back to whole-edge parameters.
		double t2 = 1;
		Point3d pedge1 = internalEdge.base.n1.p;
		Point3d pedge2 = internalEdge.base.n2.p;
		
		Stack<Tri> open = new Stack<Tri>();
		Set<WingedEdge> closedEdges = new IdentityHashSet<WingedEdge>();
		Set<Tri> closedTris = new IdentityHashSet<Tri>();
		if (internalEdge.t1 != null) open.add(internalEdge.t1);
		if (internalEdge.t2 != null) open.add(internalEdge.t2);
		
		while (!open.isEmpty())
		{
			final Tri tri = open.pop();
			if (!closedTris.add(tri)) continue;
			
			for (int m=0; m<3; m++)
			{
				WingedEdge wedge = tri.eu[m].wedge;
				if (wedge == internalEdge || !closedEdges.add(wedge)) continue;
				
				double[] wholeEdgeIsect = lineSegCapsuleIsect2d(pedge1, pedge2, wedge.base.n1.p, wedge.base.n2.p, radius, TRI_EPSILON);
				if (wholeEdgeIsect == null) continue; 
				
				if (shouldShrinkFrom(internalEdge, wedge)) //Otherwise, can go around the edge.
				{
					// Maps sub-range results to whole-edge t: with t1 at 0.3 and t2 at 1, a result
					// of 0.5 gives 0.65.
					double isect0 = wholeEdgeIsect[0] * (t2 - t1) + t1;
					double isect1 = wholeEdgeIsect[1] * (t2 - t1) + t1;
					
					//Hits touching an endpoint extend all the way to it.
					if (wholeEdgeIsect[0] == 0.0) isect0 = 0.0;
					// A hit that reaches an end of the open part is extended to the real edge end,
					// so it merges with the blocked stretch already cut off there.
					if (wholeEdgeIsect[1] == 1.0) isect1 = 1.0;
					
					addShrinkMarkers(edgeHoles, wedge, isect0, isect1);
					
					//Narrow the remaining range when the hit covers an end of it.
					if (wholeEdgeIsect[0] == 0.0)
					{
						// Shrinks the open part from whichever end the hit covers. A hit of
						// [0,0.3] moves t1 to 0.3; a later hit of [0.5,1] on the part from 0.3 to
						// 1 then moves t2 to 0.65.
						t1 = wholeEdgeIsect[1] * (t2 - t1) + t1;
						pedge1 = pOnEdge(internalEdge, t1);
					}
					if (wholeEdgeIsect[1] == 1.0)
					{
						t2 = wholeEdgeIsect[0] * (t2 - t1) + t1;
						pedge2 = pOnEdge(internalEdge, t2);
					}
					
					// A hit covering both ends leaves nothing, which is returned as a SplitEdge
					// with no intervals.
					if (t1 >= t2) return new SplitEdge(internalEdge, new double[0]);
				}
				
				//Continue expanding only across edges within the radius.
				{
					Tri adjTri = tri.t[m];
					if (adjTri != null) open.push(adjTri);
				}
			}
		}
		
		return convertToSplitEdge(internalEdge, edgeHoles);
	}
	
	/**
	 * Adds the marker edge to the lists at both its start and end parameters; convertToSplitEdge
	 * toggles it open and closed there.
	 */
	private static void addShrinkMarkers(Map<Double, List<WingedEdge>> edgeHoles, WingedEdge marker, double isect0, double isect1)
	{
		List<WingedEdge> markers1 = edgeHoles.get(isect0);
		if (markers1 == null)
		{
			markers1 = new LinkedList<>();
			edgeHoles.put(isect0, markers1);
		}
		markers1.add(marker);
		
		List<WingedEdge> markers2 = edgeHoles.get(isect1);
		if (markers2 == null)
		{
			markers2 = new LinkedList<>();
			edgeHoles.put(isect1, markers2);
		}
		markers2.add(marker);
	}

	/**
	 * Length ignoring z.
	 */
	public static double length2d(WingedEdge edge)
	{
		Point3d p1 = edge.base.n1.p;
		Point3d p2 = edge.base.n2.p;
		
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * Turns hole markers into open intervals. Keys are swept in ascending order, and each marker
	 * toggles in the open set. A key is kept only when it starts a hole with nothing open or
	 * closes the last open marker, so overlapping holes merge: holes [0.2,0.5] and [0.4,0.7] keep
	 * keys 0.2 and 0.7. The gaps between kept keys, plus the edge ends when they are not holes,
	 * become the intervals, here [0,0.2] and [0.7,1]. Removals modify the passed-in map.
	 */
	private static SplitEdge convertToSplitEdge(WingedEdge wedge, Map<Double, List<WingedEdge>> holeMarkers)
	{
		if (holeMarkers.isEmpty()) return null;
		
		Iterator<Entry<Double, List<WingedEdge>>> holeMarkerIt = holeMarkers.entrySet().iterator();
		
		//Merge overlapping holes: keep only the outermost start and end markers.
		Set<WingedEdge> holeOpen = new IdentityHashSet<WingedEdge>();
		
		while (holeMarkerIt.hasNext())
		{
			boolean isStartMarker = holeOpen.isEmpty();
			
			for (WingedEdge holeMarker : holeMarkerIt.next().getValue())
			{
				if (!holeOpen.add(holeMarker)) holeOpen.remove(holeMarker);
			}
			
			if (!isStartMarker && !holeOpen.isEmpty()) holeMarkerIt.remove();
		}
		
		assert holeOpen.isEmpty();
		
		List<Double> nonHoles = new ArrayList<Double>();
		double[] holeTs = theUtil.toDoubleArray(holeMarkers.keySet());
		if (holeTs[0] != 0)
		{
			nonHoles.add(0.0);
			nonHoles.add(holeTs[0]);
		}
		for (int m=1; m<holeTs.length-1; m+=2)
		{
			nonHoles.add(holeTs[m]);
			nonHoles.add(holeTs[m+1]);
		}
		if (holeTs[holeTs.length-1] != 1)
		{
			nonHoles.add(holeTs[holeTs.length-1]);
			nonHoles.add(1.0);
		}
		
		double[] ts = theUtil.toDoubleArray(nonHoles);
		// An untouched single interval [0,1] is reported as null, the same as having no markers.
		if (ts.length == 2 && ts[0] == 0 && ts[1] == 1) return null; //No split;
		return new SplitEdge(wedge, ts);
	}
	
	public static Tri getSharedTri(WingedEdge e1, WingedEdge e2)
	{
		// Returns the tri that both edges border, checking e1's t1 first. With assertions off,
		// edges that share no tri give null.
		if (e1.t1 != null && (e1.t1 == e2.t1 || e1.t1 == e2.t2)) return e1.t1;
		if (e1.t2 != null && (e1.t2 == e2.t1 || e1.t2 == e2.t2)) return e1.t2;
		
		assert false : "Edges do not share a triangle: " + e1 + ", " + e2;
		return null;
	}

	/**
	 * Point used as a map key; it equals any Tuple2d within 1e-9 per coordinate, so vertices at
	 * the same xy share an entry. hashCode is inherited unchanged.
	 */
	private static final class EPoint2d extends Point2d
	{
		private static final long serialVersionUID = 1L;
		public EPoint2d() { super(); }
		public EPoint2d(Tuple2d p) { super(p); }
		
		@Override
		public boolean equals(Object obj)
		{
			return obj == this || obj instanceof Tuple2d && super.epsilonEquals((Tuple2d)obj, 1e-9);
		}
	}

	private static final class CloseEdgeNode
	{
		/**
		 * Edge through which tri was entered, skipped when processing tri; null for the start
		 * node.
		 */
		public final WingedEdge edge;
		public final Tri tri;
		
		/**Sides of the pivot vertices recorded on the way to this node.
		 * Empty if there are none.*/
		public final Map<EPoint2d, PivotVert> pivotSides;
		
		public CloseEdgeNode(WingedEdge edge, Tri tri, Map<EPoint2d, Mesh.PivotVert> pivotSides)
		{
			this.edge = edge;
			this.tri = tri;
			this.pivotSides = pivotSides;
		}
	}
	
	private static final class PivotVert
	{
		/**
		 * Vertex that first set the side verdict for this pivot position.
		 */
		public final Vertex vert;
		/**Which side of the pivot threshold the edge lies on.*/
		public final boolean dir;

		public PivotVert(Vertex vert, boolean dir)
		{
			this.vert = vert;
			this.dir = dir;
		}
	}
	
	/**
	 * Result of traceMovingShape: the end location and t, the wall edge when a wall stopped the
	 * shape, and the exit edge when the point trace ended on an exit.
	 */
	public static class ShapeTrace implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public final TriPoint loc;
		public final double t;
		public final WingedEdge boundary;
		public final WingedEdge exit;

		public ShapeTrace(TriPoint loc, double t, WingedEdge boundary, WingedEdge exit)
		{
			this.loc = loc;
			this.t = t;
			this.boundary = boundary;
			this.exit = exit;
		}
	}
	
	/**
	 * Box test on x and y only, with TRI_EPSILON slack, so every tri above or below the point is a
	 * candidate for vertical projection.
	 */
	private static class PtBBIntersectTest implements ITest<AABox>
	{
		private final Point3d d_pt;
		
		public PtBBIntersectTest(Point3d pt) { d_pt = pt; }
		
		@Override
		public Containment test(AABox bb)
		{
			Point3d max = bb.getMax();
			Point3d min = bb.getMin();
			
			if (theUtil.ge(d_pt.x, min.x, TRI_EPSILON) 
				&& theUtil.le(d_pt.x, max.x, TRI_EPSILON)
				&& theUtil.ge(d_pt.y, min.y, TRI_EPSILON) 
				&& theUtil.le(d_pt.y, max.y, TRI_EPSILON))
				return Containment.INTERSECTS;
			
			return Containment.OUTSIDE;
		}
	}

	/**
	 * Downward direction used to project points onto tris.
	 */
	private static final Vector3d Z_NEG = new Vector3d(0, 0, -1);
	/**
	 * Compared against goal-direction vectors to detect an endpoint that is itself the goal.
	 */
	private static final Point3d ZERO_PT = new Point3d(0,0,0);

	/**
	 * Keeps each vertical hit keyed by absolute z distance, so the first map value is the nearest
	 * tri above or below. A hit within TRI_EPSILON ends the R-tree search through a
	 * CancellationException. A hit at an equal distance overwrites the earlier one.
	 */
	private static class PtBBIntersectResult implements IResult<Tri>
	{
		private final Point3d d_pt;
		public final NavigableMap<Double, TriPoint> ptMap;
		
		public PtBBIntersectResult(Point3d pt)
		{
			d_pt = pt;
			ptMap = new TreeMap<>();
		}

		@Override
		public void mark(Tri mt, Containment ctmt)
		{
			assert ctmt != Containment.INSIDE;

			Point3d ptTri = lineTriIntersection(d_pt, Z_NEG, mt);
			if (ptTri != null)
			{
				double zDist = Math.abs(ptTri.z - d_pt.z);
				ptMap.put(zDist, new TriPoint(mt, ptTri));
				
				if (zDist <= TRI_EPSILON) throw new CancellationException();
			}
		}
	}
	
	/**Projects pt onto the mesh along the z-axis. If the tri found is
	 * vertical, looks for the nearest non-boundary edge of a neighbouring
	 * non-vertical tri within a distance of 0.01 and moves the point a tiny
	 * bit into that tri. Returns null if this fails.*/
	public TriPoint projectToMesh(Point3d pt)
	{
		ITest<AABox> test = new PtBBIntersectTest(pt);
		PtBBIntersectResult result = new PtBBIntersectResult(pt);

		try
		{
			d_triFinder.find(test, result);
		}
		catch (CancellationException e) { }

		if (result.ptMap.isEmpty()) return null;
		
		TriPoint loc = result.ptMap.values().iterator().next();
		// Tris whose normal has a z part beyond TRI_EPSILON are not vertical and are returned
		// directly.
		if (!theUtil.eq0(loc.tri.plane.getNormal().z, TRI_EPSILON)) return loc;
		
		//Vertical tri: search the surrounding vertical tris for the nearest edge of a non-vertical tri.
		double closestDistSq = 1e-4;
		// The starting limit of 1e-4 is 0.01 squared, so only edges closer than 0.01 in xy are
		// candidates.
		Tri closestTri = null;
		int closestEdge = -1;
		double closestEdgeT = Double.NaN;
		
		// Floods over connected vertical tris. Each non-vertical neighbour met offers its
		// non-boundary edges as landing candidates, and the nearest in xy wins.
		Deque<Tri> open = new ArrayDeque<Tri>();
		IdSet<Tri> closed = new IdSet<>();
		open.push(loc.tri);
		closed.add(loc.tri);
		
		while (!open.isEmpty())
		{
			final Tri tri = open.pop();
			
			for (int m=0; m<3; m++)
			{
				Tri adjTri = tri.eu[m].wedge.getAdjTri(tri);
				if (adjTri == null || !closed.add(adjTri)) continue;
				
				if (theUtil.eq0(adjTri.plane.getNormal().z, TRI_EPSILON)) 
				{
					open.push(adjTri);
				}
				else for (int n=0; n<3; n++)
				{
					WingedEdgeUse eu = adjTri.eu[n];
					if (eu.wedge.isBoundary()) continue;
					
					Point3d l1 = eu.n1().p;
					Point3d l2 = eu.n2().p;
					
					double distsq = Inter2D.distSqToNearestPtOnLineSeg(l1.x, l1.y, l2.x, l2.y, pt.x, pt.y);
					if (distsq < closestDistSq) 
					{
						closestDistSq = distsq;
						closestTri = adjTri;
						closestEdge = n;
						closestEdgeT = Inter2D.nearestTOnLineSeg(pt.x, pt.y, l1.x, l1.y, l2.x, l2.y);
					}
				}
			}
		}
		
		if (closestTri == null) return null;
		
		Point3d closestPt = closestTri.eu[closestEdge].get(closestEdgeT);
		
		// A nearest point that the tri already contains is returned unchanged.
		if (closestTri.containsExact(closestPt)) return new TriPoint(closestTri, closestPt);
		
		//Shift the point slightly inwards so it lies inside the tri.
		Vector3d adjustDir;
		if (theUtil.eq0(closestEdgeT, TRI_EPSILON) || theUtil.eq(closestEdgeT, 1, TRI_EPSILON))
		{
			// At an edge end the point sits on a vertex: index closestEdge for t near 0, and the
			// next index for t near 1, treating edge i as running from vertex i to vertex i+1. The
			// shift then follows the sum of the two edge directions leaving that vertex.
			int sharedVertIx = theUtil.eq0(closestEdgeT, TRI_EPSILON) ? closestEdge : (closestEdge+1)%3;
			
			WingedEdgeUse eu1 = closestTri.eu[(sharedVertIx+2)%3];
			WingedEdgeUse eu2 = closestTri.eu[sharedVertIx];
			
			//Directions along both edges away from the shared vertex
			Vector3d v1 = Util3D.vector(eu1.n2().p, eu1.n1().p);
			Vector3d v2 = Util3D.vector(eu2.n1().p, eu2.n2().p);
			adjustDir = Util3D.add(v1, v2);
			adjustDir.normalize();
		}
		else
		{
			// Along the interior of an edge, the shift is perpendicular to the edge within the
			// tri's plane, using the cross product of the normal and the edge direction.
			WingedEdgeUse eu = closestTri.eu[closestEdge];
			Vector3d edir = Util3D.vector(eu.n1().p, eu.n2().p);
			adjustDir = Util3D.cross(closestTri.normal, edir);
			adjustDir.normalize();
		}
		
		for (int m=1; m<10; m++)
		{
			// Tries nine steps from 1e-8 to 9e-8 and returns the first point the tri contains
			// exactly; returns null if there is none.
			double movet = m * 1e-8;
			Point3d p = Util3D.linePoint(closestPt, adjustDir, movet);
			if (closestTri.containsExact(p)) return new TriPoint(closestTri, p);
		}
		
		return null;
	}
	
	private final static Vector3d addToGoalDir(Point3d pOrigin, Point3d pOnPath, Vector3d cToGoal)
	{
		// Direction from pOrigin through pOnPath, scaled to the full route length through pOnPath
		// and then along cToGoal; legs of 3 and 4 give a length of 7.
		Vector3d pToC = inferno.geom.Inter.vector(pOrigin, pOnPath);
		double pcDist = pToC.length();
		double cgDist = cToGoal.length();
		double dist = pcDist + cgDist;
		
		Vector3d dir = new Vector3d(pToC);
		dir.normalize();
		dir.scale(dist);
		
		return dir;
	}
	
	private final static Vector3d calcGoalDir(Point3d pOrigin, Stack<Point3d> wayPoints)
	{
		// Pops the waypoints, nearest on top, and returns the unit direction to the first one,
		// scaled to the whole polyline length from pOrigin. Origin (0,0,0) with (3,0,0) on top and
		// then (3,4,0) gives (7,0,0). The stack is left empty.
		assert !wayPoints.isEmpty();
		
		Point3d lastPoint = wayPoints.pop();
		Vector3d dir = new Vector3d();
		dir.sub(lastPoint, pOrigin);
		double totalLen = dir.length();
		
		while (!wayPoints.isEmpty())
		{
			Point3d wayPoint = wayPoints.pop();
			totalLen += lastPoint.distance(wayPoint);
			lastPoint = wayPoint;
		}
		
		dir.normalize();
		dir.scale(totalLen);
		return dir;
	}

	/**
	 * Returns a direction from p, scaled to the route length, for reaching a goal through the edge
	 * e1p-e2p. e1d and e2d run from each endpoint toward the goal, and a zero vector marks an
	 * endpoint that is itself the goal. Goal points are built at the tips of e1d and e2d and
	 * pushed as waypoints, with the nearest pushed last. If the segment from p to the nearest
	 * waypoint meets the edge, the meeting point becomes the first waypoint; otherwise the
	 * endpoint giving the shorter route is used.
	 */
	private static Vector3d dirToGoalThroughEdge(Point3d p, Point3d e1p, Point3d e2p, Vector3d e1d, Vector3d e2d, double parallelTol)
	{
		//Simple case -- an endpoint is the goal itself.
		
		boolean e1goal = e1d.equals(ZERO_PT);
		// When both vectors are zero, the whole edge is the goal and the direction points to its
		// nearest point.
		boolean e2goal = e2d.equals(ZERO_PT);
		
		if (e1goal && e2goal)
		{
			Point3d closest = inferno.geom.Inter.nearPointOnLineSeg(p, e1p, e2p); 
			Vector3d dir = new Vector3d();
			dir.sub(closest, p);
			return dir;
		}
		else if (e1goal)
		{
			Vector3d dir = new Vector3d();
			dir.sub(e1p, p);
			return dir;
		}
		else if (e2goal)
		{
			Vector3d dir = new Vector3d();
			dir.sub(e2p, p);
			return dir;
		}
		
		assert e1d.dot(e2d) >= 0.0; //Otherwise, both point towards an abyss in the center of the edge.
		
		//Now, we can go the straight line in 2 ways. Parallel goal lines, or complex case.
		Point3d goal1 = new Point3d();
		goal1.add(e1p, e1d);
		Point3d goal2 = new Point3d();
		goal2.add(e2p, e2d);
		
		Stack<Point3d> wayPoints = new Stack<>();
		if (goal1.equals(goal2))
		{
			wayPoints.push(goal1);
		}
		else
		{
			Point3d goalDirIsect = new Point3d();
			
			// The parallel tolerance scales with the edge's squared length.
			double tol = parallelTol * e1p.distanceSquared(e2p);
			if (!inferno.geom.Inter.lineLineProximity(e1p, e1d, e2p, e2d, goalDirIsect, null, tol)) //Parallel lines, use projection of p onto them.
			{
				wayPoints.push(inferno.geom.Inter.nearPointOnLineSeg(p, goal1, goal2));
			}
			else //Complete triangle
			{
				// If the two goal lines meet no further from e1p than goal1, the route goes via
				// goal1 and the meeting point, with the meeting point pushed last so it is popped
				// first. Otherwise the direction aims at the nearest point on the segment
				// goal1-goal2.
				double e1pGoalDist = e1p.distance(goalDirIsect);
				double e1dLen = e1d.length();
				
				if (e1pGoalDist <= e1dLen) //First edge is closest
				{
					wayPoints.push(goal1);
					wayPoints.push(goalDirIsect);
				}
				else
				{
					wayPoints.push(inferno.geom.Inter.nearPointOnLineSeg(p, goal1, goal2));
				}
			}
		}
		
		Point3d nearesetGoal = wayPoints.peek();
		Point3d closestOnEdge = new Point3d();
		// When the straight line from p to the first waypoint meets the edge segment, the crossing
		// point is pushed on top, so the direction aims at it.
		if (inferno.geom.Inter.lineSegLineSegProximity(e1p, e2p, p, nearesetGoal, closestOnEdge, null, 0.0))
		{
			wayPoints.push(closestOnEdge);
			return calcGoalDir(p, wayPoints);
		}
		
		//Otherwise, choose the endpoint that gives the shorter path.
		Vector3d e1Vec = addToGoalDir(p, e1p, e1d);
		Vector3d e2Vec = addToGoalDir(p, e2p, e2d);
		
		// Compares squared lengths, so a tie picks e1.
		return e1Vec.lengthSquared() <= e2Vec.lengthSquared() ? e1Vec : e2Vec;
	}
	
	private static boolean isEdgeMergeableVert(Vertex vert)
	{
		// Returns false when any edge ending at vert, among the edges of the tris around it, is a
		// boundary.
		for (Tri adjTri : vert.t)
		{
			for (WingedEdgeUse weu : adjTri.eu)
			{
				if ((weu.wedge.base.n1 == vert || weu.wedge.base.n2 == vert)
					&& weu.wedge.isBoundary()) return false;
			}
		}
		
		return true;
	}
	
	/**Returns the two outer end vertices if the edges share a mergeable
	 * vertex and are colinear, otherwise null.*/
	private static Vertex[] mergeEdges(Vertex[] e1, Vertex[] e2)
	{
		Vertex shared;
		
		// The shared vertex is found by identity and must have no boundary edge. The edges count
		// as colinear when their unit directions have an |dot| within 1e-9 of 1, in either
		// orientation; (A,B) and (B,C) on one line give {A,C}.
		if (e1[0] == e2[0] || e1[0] == e2[1]) shared = e1[0];
		else if (e1[1] == e2[0] || e1[1] == e2[1]) shared = e1[1];
		else return null;
		
		if (!isEdgeMergeableVert(shared)) return null;
				
		Vector3d dir1 = Inter.normalize(Util3D.vectorN(e1[0].p, e1[1].p));
		Vector3d dir2 = Inter.normalize(Util3D.vectorN(e2[0].p, e2[1].p));
		
		double dot = dir1.dot(dir2);
		if (theUtil.eq(Math.abs(dot), 1, 1e-9))
		{
			Vertex oppPoint1 = shared == e1[0] ? e1[1] : e1[0];
			Vertex oppPoint2 = shared == e2[0] ? e2[1] : e2[0];
			
			return new Vertex[] { oppPoint1, oppPoint2 };
		}
		
		return null;
	}
	
	public List<WingedEdge> getGoalEdges()
	{
		// Builds a new list on each call; every edge's data must be an EdgeData for the cast.
		List<WingedEdge> edges = new ArrayList<WingedEdge>();
		
		for (WingedEdge e : d_edges)
		{
			EdgeData ed = (EdgeData)e.data;
			if (ed.type == 3) edges.add(e);
		}
		
		return edges;
	}
	
	public Tri[] getTouchingTris(Tri triHint, Point3d p)
	{
		// A point within TRI_EPSILON of a hint vertex returns that vertex's own tri array, not a
		// copy. Near an edge, it returns the hint and the neighbour across that edge, or the hint
		// alone for a one-sided edge. Otherwise it returns the hint alone. Vertices are checked
		// before edges.
		for (Vertex v : triHint.v)
		{
			if (p.epsilonEquals(v.p, TRI_EPSILON)) return v.t;
		}
		
		for (int m=0; m<3; m++)
		{
			WingedEdge edge = triHint.eu[m].wedge;
			
			double edgeDist = Inter.nearDistToLineSeg(p, edge.base.n1.p, edge.base.n2.p);
			if (edgeDist < TRI_EPSILON)
			{
				Tri mateTri = edge.getAdjTri(triHint);
				if (mateTri != null) return new Tri[] { triHint, mateTri };
				
				return new Tri[] { triHint };
			}
		}
		
		return new Tri[] { triHint };
	}
	
	public static TriEdge[] getTouchingEdges(Tri triHint, WingedEdge startEdge, Vertex startVertex, Point3d p)
	{
		// Chooses the element p touches: startVertex first, then startEdge, then the nearest hint
		// vertex or edge within a squared distance of 1e-12 (a distance of 1e-6). Edges are
		// checked after vertices and must be strictly nearer to win, so a point exactly on a
		// vertex keeps the vertex. A vertex yields each hint edge ending at it, paired with the
		// hint and with the neighbour across it, for up to four entries. An edge yields one or two
		// entries, and nothing touched yields an empty array.
		Object nearestElem = null;
		if (startVertex != null)
		{
			nearestElem = startVertex;
		}
		else if (startEdge != null)
		{
			nearestElem = startEdge;
		}
		else
		{
			double nearestDistSq = Double.POSITIVE_INFINITY;
			
			//Find all elements the point is touching. Choose one with min dist.
			for (Vertex v : triHint.v)
			{
				double distSq = p.distanceSquared(v.p);
				if (distSq > 1e-12 || distSq >= nearestDistSq) continue;
				
				nearestDistSq = distSq;
				nearestElem = v;
			}
			
			for (int m=0; m<3; m++)
			{
				WingedEdge edge = triHint.eu[m].wedge;
				
				double edgeDistSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
				if (edgeDistSq > 1e-12 || edgeDistSq >= nearestDistSq) continue;
				
				nearestDistSq = edgeDistSq;
				nearestElem = edge;
			}
		}

		if (nearestElem instanceof Vertex)
		{
			Vertex v = (Vertex)nearestElem;
			List<TriEdge> edges = new ArrayList<>(4);
			for (int n=0; n<3; n++)
			{
				WingedEdgeUse eu = triHint.eu[n];
				if (eu.n1() == v || eu.n2() == v)
				{
					edges.add(new TriEdge(triHint, eu.wedge));
					
					Tri adj = eu.wedge.getAdjTri(triHint);
					if (adj !=  null) edges.add(new TriEdge(adj, eu.wedge));
				}
			}
			
			return theUtil.toArray(edges);
		}
		
		if (nearestElem instanceof WingedEdge)
		{
			WingedEdge edge = (WingedEdge)nearestElem;
			
			Tri mateTri = edge.getAdjTri(triHint);
			TriEdge e1 = new TriEdge(triHint, edge);
			
			if (mateTri != null)
			{
				TriEdge e2 = new TriEdge(mateTri, edge);
				return new TriEdge[] { e1, e2 };
			}
			
			return new TriEdge[] { e1 };
		}
		
		return new TriEdge[0];
	}
	
	public ANode[] getTouchingNodes(Tri triHint, Point3d p)
	{
		// Distinct nodes of the touching tris in first-seen order; duplicates are detected with
		// equals.
		Tri[] touchingTris = getTouchingTris(triHint, p);
		ArrayList<ANode> nodes = new ArrayList<ANode>();
		
		for (Tri tri : touchingTris)
		{
			if (!nodes.contains(tri.node)) nodes.add(tri.node);
		}
		
		return nodes.toArray(new ANode[nodes.size()]);
	}
	
	/**
	 * These return the internal arrays, not copies.
	 */
	public Vertex[] getVerts() { return d_verts; }
	public WingedEdge[] getEdges() { return d_edges; }
	public Tri[] getTris() { return d_tris; }
	
	public SplitEdge[] getShortenedEdges(double radius)
	{
		// Uses the smallest cached radius not below radius: with 0.3 and 0.5 cached, a request for
		// 0.4 uses 0.5 and a request for 0.6 gets null. Slots are null for untrimmed edges.
		Entry<Double, TrimInfo> entry = d_trimmedMeshes.ceilingEntry(radius);
		SplitEdge[] shortened = entry != null ? entry.getValue().edges : null;
		return shortened;
	}
	
	public Map<ANode, SplitDoor> getShortenedDoors(double radius)
	{
		// Uses the same radius choice. Returns an empty map when no cached radius qualifies; a
		// missing door entry means untrimmed.
		Entry<Double, TrimInfo> entry = d_trimmedMeshes.ceilingEntry(radius);
		return entry != null ? entry.getValue().doors : Collections.emptyMap();
	}
	
	public SplitDoor getShortenedDoor(double radius, ANode door)
	{
		return getShortenedDoors(radius).get(door);
	}
	
	/**Gets the cached radius used for the given radius: the smallest
	 * cached radius not below it, or the largest cached radius if none.*/
	public double getCachedRadius(double radius)
	{
		// Requires at least one cached radius, because the fallback reads the last entry.
		Entry<Double, TrimInfo> entry = d_trimmedMeshes.ceilingEntry(radius);
		return entry != null ? entry.getKey() : d_trimmedMeshes.lastEntry().getKey();
	}
	
	public Point3d[] getEdgeSegment(WingedEdge edge, Point3d seekPt, double radius)
	{
		// Returns the whole base edge when untrimmed, otherwise the remaining segment that
		// findSegment picks for seekPt. Requires a cached radius not below radius.
		SplitEdge se = getShortenedEdges(radius)[edge.id];
		if (se == null) return new Point3d[] { edge.base.n1.p, edge.base.n2.p };
		return se.findSegment(seekPt);
	}
	
	/**Index of a door edge and the t along that edge.*/
	public static class DoorSegmentEndpoint implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public final int edgeIx;
		public final double t;

		public DoorSegmentEndpoint(int edgeIx, double t)
		{
			this.edgeIx = edgeIx;
			this.t = t;
		}
	}
	
	public DoorSegmentEndpoint[] getNearestTraversableDoorSegment(double radius, ANode door, WingedEdge doorEdge, Point3d seekPt)
	{
		// An untrimmed door yields its full span, from t 0 on the first door edge to t 1 on the
		// last. Otherwise the segment near seekPt is looked up, hinted by doorEdge's index in the
		// door's edges (-1 when doorEdge is null or not in the list). Returns null when no segment
		// is found.
		SplitDoor sd = getShortenedDoor(radius, door);
		if (sd == null) return new DoorSegmentEndpoint[] { new DoorSegmentEndpoint(0, 0), new DoorSegmentEndpoint(door.getDoorEdges().size()-1, 1) };
		
		Pair<Integer, Point3d>[] result = sd.findSegmentDetailed(seekPt, doorEdge != null ? door.getDoorEdges().indexOf(doorEdge) : -1);
		if (result == null) return null;
		
		DoorGeom dg = door.getDoorGeom();
		Function<Pair<Integer, Point3d>, DoorSegmentEndpoint> toEndpoint = p -> {
			WingedEdge edge = dg.edges.get(p.v1);
			// Converts a point to its parameter along the door edge, from p1 at 0 to p2 at 1.
			return new DoorSegmentEndpoint(p.v1, Util3D.tOnLineSeg(edge.p1(), edge.p2(), p.v2));
		};
		
		return new DoorSegmentEndpoint[] { toEndpoint.apply(result[0]), toEndpoint.apply(result[1]) };
	}
	
	private static boolean isShrinkable(WingedEdge edge)
	{
		// Edges that are neither boundary nor blocking are the ones that get trimmed.
		return !edge.isBoundary() && !edge.isBlocking();
	}
	
	private static boolean shouldShrinkFrom(WingedEdge shrinkable, WingedEdge edge)
	{
		// Boundaries always trim. Blocking edges trim only edges that are outside a blocking
		// region.
		if (edge.isBoundary()) return true;
		return !shrinkable.isInBlockingRegion() && edge.isBlocking();
	}
	
	private List<Entry<Double, TrimInfo>> getTrimmedEdgesList()
	{
		// Snapshot of the radius entries, rebuilt after shrinkInternalEdgesFromBoundary clears it.
		return d_cachedTrimmedMeshEntries.get(() -> new ArrayList<>(d_trimmedMeshes.entrySet()));
	}
	
	private static <T> List<T> asRandomAccessList(Collection<T> coll)
	{
		// The parallel passes read by index, so a list that is already random-access is used as
		// is, and any other collection is copied.
		return coll instanceof List && coll instanceof RandomAccess ? (List<T>)coll : new ArrayList<T>(coll);
	}
	
	/**Cached trimming result for one radius.*/
	private static class TrimInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * edges is indexed by edge id and updated in place by the reshrink passes, while doors is
		 * replaced by creating a new TrimInfo.
		 */
		public final double radius;
		public final SplitEdge[] edges;
		public final Map<ANode, SplitDoor> doors;
		public TrimInfo(double radius, SplitEdge[] edges, Map<ANode, SplitDoor> doors)
		{
			this.radius = radius;
			this.edges = edges;
			this.doors = doors;
		}
	}
}
