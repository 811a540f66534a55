package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.geodesics.GeodesicPlanner;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.BiIntToDoubleFunction;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Used to generate collision-free paths between two points on a navigation mesh
 *
 */
public class PathGen implements Serializable
{
	static final long serialVersionUID = 1L;

	public enum PathCleanup
	{
		DISABLED,
		ALWAYS,
		IF_NECESSARY
	}

	public enum GeneratorType
	{
		ASTAR(PathGen::getPathAStar),
		GEODESIC(PathGen::getPathGeodesic);

		public final IPathGen algorithm;
		GeneratorType(IPathGen algorithm) { this.algorithm = algorithm; }
	}

	public static GeneratorType DEFAULT_GEN_TYPE = GeneratorType.ASTAR;

	// TODO - if we use different algorithm types, we're going to need to generalize the idea of a SearchConnection
	// (ie. we don't want to be restricted to planar/edge connections!)
	public final static DefaultDistFactor DEFAULT_DIST_FACTOR = new DefaultDistFactor();

	private static final boolean DEBUG_PRINT = false;

	private PathGen() {}

	public static int prunePoints(IPath path, int fromIx, boolean pruneDoors)
	{
		int ptCount = path.getNumPoints(false);
		return prunePoints(ptCount,  i->path.pointAt(i).getSeekPt(), fromIx, pruneDoors);
	}

	public static int prunePoints(List<TriPoint> path, int fromIx, boolean pruneDoors)
	{
		return prunePoints(path.size(),  path::get, fromIx, pruneDoors);
	}

	/**
	 * Returns the index of the farthest point reachable from fromIx along one straight 2D line.
	 * Returns -1 for an empty path and the last index when two or fewer points remain. Only x and
	 * y are compared.
	 */
	public static int prunePoints(int ptCount, IntFunction<TriPoint> path, int fromIx, boolean pruneDoors)
	{
		if (ptCount==0)
			return -1;

		// With fromIx at ptCount-2 or later, only the final point can follow, so it is returned
		// directly.
		if (fromIx>=ptCount-2)
			return ptCount-1;

		TriPoint seek = path.apply(fromIx);
		Point2d from = p2d(seek);

		WingedEdge e = seek.getEdge();
		boolean fromTransportDoor = e!=null && e.isTransportDoor();

		int nextIx =fromIx+1;

		// skip down all duplicate points (or end if last point in the list)
		while (nextIx<ptCount)
		{
			TriPoint currSeek = path.apply(nextIx);
			Point2d curr = p2d(currSeek);
			// Points are treated as duplicates when they lie within 1e-12 of each other in 2D.
			if (!from.epsilonEquals(curr, 1e-12))
				break;

			if (!fromTransportDoor) // one transport door at a time! (TODO - is this actually a requisite though?)
			{
				nextIx++;
				continue;
			}

			WingedEdge edge = currSeek.getEdge();
			// After starting on a transport door, a coincident point on another transport door
			// ends the skip, so two door crossings are never merged.
			if (edge!=null && edge.isTransportDoor()) // one transport door at a time!
				break;

			nextIx++;
		}

		// no 2d line can go from 'from' to 'next' so just bail here
		if (nextIx==ptCount-1)
			return nextIx;

		if (nextIx>=ptCount)
			return ptCount-1;

		Point2d next = p2d(path.apply(nextIx));
		Vector2d dir = Util2D.vector(from, next);

		// skip all consecutive points that are on the line from 'from' to 'next'
		double prevt = 1;
		// When doors may be pruned, the point at nextIx defines the line and is skipped. Otherwise
		// it is checked as well, so that a door point there stops the scan.
		int startIx = pruneDoors ? nextIx+1 : nextIx;
		for (int m=startIx; m<ptCount; m++)
		{
			TriPoint currSeek = path.apply(m);
			Point2d curr = p2d(currSeek);

			double t = Inter2D.nearestTOnLine(from, dir, curr);

			// should be monotonic
			if (theUtil.lt(t, prevt, 1e-9))
				return m-1;
			prevt=t;

			// A point more than 1e-6 off the line (1e-12 squared distance) ends the run.
			if (curr.distanceSquared(Util2D.linePoint(from, dir, t)) > 1e-12)
				return m-1;

			// A door point is returned as the endpoint itself, so door crossings always survive
			// pruning.
			if (!pruneDoors && currSeek.getEdge()!=null && currSeek.getEdge().isDoor())
				return m; // can't prune past a door edge! so we return it right away here to avoid checking the rest of the nodes along the path
		}

		return ptCount-1;
	}

	private static Point2d p2d(TriPoint tp)
	{
		return new Point2d(tp.p.x, tp.p.y);
	}

	public static IPath getPrunedPath(KB kb, IPath path, boolean pruneDoors)
	{
		int ptCount = path.getNumPoints(false);
		if (ptCount==0)
			return null;

		ArrayList<IPathSeek> newPath = new ArrayList<>();
		newPath.add(path.pointAt(0));

		int nextix;
		int fromix = 0;
		// Each step either returns fromIx only when the path is empty, or moves forward, so the
		// loop ends. A returned index equal to fromIx is not added twice.
		while (fromix < ptCount-1)
		{
			nextix = prunePoints(path, fromix, pruneDoors);

			if (nextix!=fromix)
				newPath.add(path.pointAt(nextix));
			fromix=nextix;
		}

		// Pruning that leaves fewer than two points gives null, not a path.
		if (newPath.size()<2)
			return null;

		return new Path(newPath, path.getDebugInfo());
	}


	public static SearchConnection physicalConnection(WingedEdge edge, Tri tri) { return new SearchConnection(edge, tri, false, DEFAULT_DIST_FACTOR); }


	public static SearchConnection virtualConnection(WingedEdge edge, Tri tri, IDistFactor distFactor) { return new SearchConnection(edge, tri, true, distFactor); }



	/**
	 * A single edge becomes an EdgeGoal and any other count becomes a MultiEdgeGoal. Passing an
	 * empty array still makes a MultiEdgeGoal.
	 */
	public static IEdgeGoal newEdgeGoal(WingedEdge... edges) { return edges.length==1 ? new EdgeGoal(edges[0]) : new MultiEdgeGoal(edges); }
	public static IEdgeGoal newEdgeGoal(Collection<WingedEdge> edges) { return edges.size()==1 ? new EdgeGoal(edges.iterator().next()) : new MultiEdgeGoal(edges); }
	public static IEdgeGoal newDoorGoal(Collection<ANode> doors) { Collection<WingedEdge> edges = theUtil.flatMap(doors, d->d.getDoorEdges()); return newEdgeGoal(edges); }
	public static IEdgeGoal newDoorGoal(ANode door) { return newEdgeGoal(door.getDoorEdges()); }

	public static IPathGoal newPointGoal(Collection<? extends ITpSource> points) { return points.size()==1 ? new PointGoal(points.iterator().next()) : new MultiPointGoal(points); }


	/** The interface for computing distance factors for hypothetical doors.  The factor is applied as a simple multiplier to the normal distance cost. */
	public interface IDistFactor extends Serializable
	{
		double getDistFactor(Tri tri);
	}

	/** The default implementation, returning the same distance function as usual */
	public static class DefaultDistFactor implements IDistFactor
	{
		private static final long serialVersionUID = 1L;

		@Override public double getDistFactor(Tri tri)
		{
			// A tri with no terrain, or a null tri, keeps the plain distance, which is a factor of
			// 1.
			return tri == null || tri.terrain == null ? 1 : tri.getSpeedModifier().getDistanceFactorHACK();
		}
	}

	/** Used to modify the distances within the various hypothetical nodes.  This is required to allow node drop doors to have different weights. */
	public static class NodeDistFactor implements IDistFactor // TODO - merge with NodeConnection?
	{
		private static final long serialVersionUID = 1L;

		public final Map<ANode, Double> factors;

		public NodeDistFactor(Map<ANode, Double> factors)
		{
			this.factors = factors;
		}

		@Override
		public double getDistFactor(Tri tri)
		{
			// A node without an entry falls back to the default terrain factor. tri must not be
			// null here, because tri.node is read first.
			Double factor = factors.get(tri.node);
			if (factor != null)
				return factor;

			return DEFAULT_DIST_FACTOR.getDistFactor(tri);
		}

	}

	/** The various ways a path can be quickly determined to be unfeasible, for when we'd like to give up a piori */
	public enum QuickTestResult
	{
		/** Indicates a path could not be found, for any one of the numerous reasons (no goal, no agent, no valid edge) */
		NO_PATH,

		/** Testing the path is not suitable here, typically because the request is elsewhere */
		UNKNOWN
	}

	/** Represents the goal location of a path search */
	public interface IPathGoal extends Cloneable
	{
		boolean isStatic(KB kb);
		void getRooms(Consumer<ANode> rooms);

		Path generatePath(KB kb, OccAgent agent, List<TriPoint> pathPoints, Predicate<WingedEdge> edgeFilter,
			boolean isVirtual, DoorDir doorDir, AStar.DebugInfo dbgInfo);

		boolean isValid(SplitEdge[] shortendEdges, double radius); // TODO - easiest would just be to keep these up to date dynamically...
		double getMinDistance(SplitEdge[] sedges, Point3d pt);
		double getDistance(SplitEdge[] sedges, GoalDest reachResult, Point3d pt);

		Pair<GoalDest, Double> testReached(PathChange pc, Point3d prevPt); // the 'true test' as to whether we have reached the goal
		GoalDest quickTestReached(PathChange pc); // used in quicktestpath, for prefiltering, and to determine if we've entered the correct room.  it's ok to return a room (especially if there are many potential edges in the room) as long as pc.edge is null
		TriPoint project(GoalDest reachResult, SplitEdge[] shortenedEdges, Point3d prevPt);
		Pair<GoalDest, TriPoint> project(SplitEdge[] shortenedEdges, Point3d prevPt);

		int hashCode();
		boolean equals(Object obj);
	}

	/** The destination reached by a path goal: either a point or an edge */
	public static class GoalDest
	{
		public final TriPoint point;
		public final WingedEdge edge;

		public GoalDest(TriPoint point) { this.point=point; this.edge=null; }
		public GoalDest(WingedEdge edge) { this.edge=edge; this.point=null; }
	}


	/** A path goal defined as a single point */
	public static class PointGoal implements IPathGoal, Serializable
	{
		static final long serialVersionUID = 1L;

		@Override public boolean isValid(SplitEdge[] sedges, double radius) { return true; }

		private ITpSource d_ptSrc;

		public PointGoal(OccAgent agent) { this(new ITpSource.AgentTpSource(agent)); }
		public PointGoal(ITpSource ptSrc) { d_ptSrc = ptSrc; }

		@Override
		public boolean equals(Object obj)
		{
			// Equality and hashing use the source's current TriPoint. A goal whose source is not
			// static can therefore change its hash while it is held in a hash set.
			return obj==this || (obj instanceof PointGoal && ((PointGoal)obj).d_ptSrc.getTriPoint().equals(d_ptSrc.getTriPoint()));
		}

		@Override
		public int hashCode()
		{
			return 0x23fa3be ^ d_ptSrc.getTriPoint().hashCode();
		}

		@Override
		public boolean isStatic(KB kb) { return d_ptSrc.isStatic(); }

		@Override
		public void getRooms(Consumer<ANode> rooms)
		{
			rooms.accept(d_ptSrc.getTriPoint().tri.node);
		}

		@Override
		public Path generatePath(KB kb, OccAgent agent, List<TriPoint> pathPoints,
			Predicate<WingedEdge> edgeFilter, boolean isVirtual, DoorDir doorDir, AStar.DebugInfo dbgInfo)
		{
			ArrayList<IPathSeek> seekPts = new ArrayList<>(pathPoints.size()+1);
			for (int m=0; m<pathPoints.size(); m++)
				seekPts.add(new WaypointSeek(pathPoints.get(m), edgeFilter));

			// The last path point is expected to coincide with the goal point within 1e-6.
			assert pathPoints.isEmpty() || pathPoints.get(pathPoints.size()-1).tolEquals(getTriPoint(), 1e-6);

			// A path of fewer than two points gets the goal point appended, so the Path always has
			// at least one target.
			if (pathPoints.size()<2)
				seekPts.add(new WaypointSeek(getTriPoint(), edgeFilter));

			return new Path(seekPts, dbgInfo);
		}

		@Override public double getMinDistance(SplitEdge[] sedges, Point3d pt) { return pt.distance(d_ptSrc.getTriPoint().p); }
		@Override public double getDistance(SplitEdge[] sedges, GoalDest reachResult, Point3d pt) { return getMinDistance(sedges, pt); }
		// TODO - should we get rid of these redundant methods signatures...

		public double getMinDistance(WingedEdge edge, SplitEdge[] sedges)
		{
			// TODO - store (splitedges, goaldist) and invalidate when edges change, like we do for mtsearchnode's
			Point3d p = d_ptSrc.getTriPoint().p;
			double neart = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			SplitEdge sedge = sedges[edge.id];
			if (sedge!=null)
				neart = sedge.findClosest(neart);
			Point3d edgep = Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, neart);
			return p.distance(edgep);
		}

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d prevPt)
		{
			if (pc.tri==d_ptSrc.getTriPoint().tri)
				return new Pair<>(new GoalDest(d_ptSrc.getTriPoint()), 0.0);
			return null;
		}

		@Override public GoalDest quickTestReached(PathChange pc)
		{
			if (pc.tri==null || pc.tri.node!=d_ptSrc.getTriPoint().tri.node )
				return null;
			return new GoalDest(d_ptSrc.getTriPoint());
		}

		@Override public TriPoint project(GoalDest reached, SplitEdge[] shortenedEdges, Point3d p) { return getTriPoint(); }
		@Override public Pair<GoalDest, TriPoint> project(SplitEdge[] shortenedEdges, Point3d p) { TriPoint result = getTriPoint(); return new Pair<>(new GoalDest(result), result); }

		public TriPoint getTriPoint() { return d_ptSrc.getTriPoint(); }

		@Override
		public String toString() { return d_ptSrc.toString(); }
	}

	public static class MultiPointGoal implements IPathGoal, Serializable
	{
		static final long serialVersionUID = 1L;

		private Collection<? extends ITpSource> d_ptSrc;

		/**
		 * The caches are transient and are rebuilt in readObject. They are keyed by identity, so
		 * lookups need the exact Tri and ANode instances.
		 */
		private transient Map<Tri, List<TriPoint>> d_triPoints = null;
		private transient Map<ANode, List<TriPoint>> d_roomPoints = null;


		public MultiPointGoal(Collection<? extends ITpSource> ptSrc)
		{
			d_ptSrc = ptSrc;
			initCache();
		}

		private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
		{
			in.defaultReadObject();
			initCache();
		}

		private void initCache()
		{
			d_triPoints = new IdentityHashMap<>();
			d_roomPoints = new IdentityHashMap<>();

			for (ITpSource pt : d_ptSrc)
			{
				TriPoint tpt = pt.getTriPoint();
				d_triPoints.computeIfAbsent(tpt.tri, t->new ArrayList<>(2)).add(tpt);
				d_roomPoints.computeIfAbsent(tpt.tri.node, n->new ArrayList<>()).add(tpt);
			}
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj==this || (obj instanceof MultiPointGoal && GoalUtil.setsEqual(getPoints(), ((MultiPointGoal)obj).getPoints()));
		}

		@Override
		public int hashCode()
		{
			return 0x23fa3be ^ GoalUtil.setHashCode(getPoints());
		}

		private Collection<TriPoint> getPoints() { return theUtil.map(d_ptSrc, pt->pt.getTriPoint()); }

		@Override public boolean isStatic(KB kb) { return d_ptSrc.stream().allMatch(ITpSource::isStatic); }
		@Override public boolean isValid(SplitEdge[] sedges, double radius) { return true; }

		@Override
		public void getRooms(Consumer<ANode> rooms)
		{
			d_ptSrc.stream().map(src->src.getTriPoint().tri.node).forEach(rooms);
		}

		@Override
		public Path generatePath(KB kb, OccAgent agent, List<TriPoint> pathPoints,
			Predicate<WingedEdge> edgeFilter, boolean isVirtual, DoorDir doorDir, AStar.DebugInfo dbgInfo)
		{
			ArrayList<IPathSeek> seekPts = new ArrayList<>(pathPoints.size()+1);
			for (int m=0; m<pathPoints.size(); m++)
				seekPts.add(new WaypointSeek(pathPoints.get(m), edgeFilter));
			return new Path(seekPts, dbgInfo);
		}

		@Override
		public double getMinDistance(SplitEdge[] sedges, Point3d pt)
		{
			// TODO - sqd might be more performant...
			double distSq = getPoints().stream().mapToDouble(tp->pt.distanceSquared(tp.p)).min().getAsDouble();
			// getAsDouble throws on an empty source collection, so at least one point is required.
			return Math.sqrt(distSq);
		}

		@Override public double getDistance(SplitEdge[] sedges, GoalDest reachResult, Point3d pt) { return getMinDistance(sedges, pt); }

		private Map<Tri, List<TriPoint>> getTriPoints() { return d_triPoints; }
		private Map<ANode, List<TriPoint>> getRoomPoints() { return d_roomPoints; }

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d prevPt)
		{
			Map<Tri, List<TriPoint>> triPtMap = getTriPoints();
			List<TriPoint> points =  triPtMap.getOrDefault(pc.tri, Collections.emptyList());
			if (points.isEmpty())
				return null;

			TriPoint closest = null;
			double closestDistSq = Double.MAX_VALUE;
			for (TriPoint p : points)
			{
				double distSq = prevPt.distanceSquared(p.p);
				if (distSq < closestDistSq)
				{
					closestDistSq = distSq;
					closest = p;
				}
			}

			// With every point in a single tri the distance counts as 0. Otherwise it is the
			// straight distance from prevPt to the nearest point in the entered tri.
			double dist = triPtMap.size()==1 ? 0 : Math.sqrt(closestDistSq);
			return new Pair<>(new GoalDest(closest), dist);
		}

		@Override public GoalDest quickTestReached(PathChange pc)
		{
			if (pc.tri==null)
				return null;

			Map<ANode, List<TriPoint>> rooms = getRoomPoints();
			List<TriPoint> points = rooms.getOrDefault(pc.tri.node, Collections.emptyList());

			// Any point in the entered room counts, so the first one listed is reported.
			if (!points.isEmpty())
				return new GoalDest(points.get(0));

			return null;
		}

		@Override public TriPoint project(GoalDest reached, SplitEdge[] shortenedEdges, Point3d p) { return reached.point; }
		@Override
		public Pair<GoalDest, TriPoint> project(SplitEdge[] shortenedEdges, Point3d prevPt)
		{
			TriPoint closest = null; // TODO - use closest key in map...
			double closestDistSq = Double.MAX_VALUE;
			for (ITpSource p : d_ptSrc)
			{
				double distSq = prevPt.distanceSquared(p.getTriPoint().p);
				if (distSq < closestDistSq)
				{
					closestDistSq = distSq;
					closest = p.getTriPoint();
				}
			}

			return new Pair<>(new GoalDest(closest), closest);
		}

		@Override
		public String toString() { return d_ptSrc.toString(); }
	}

	/** A connection between nodes which crosses an edge */
	public static class SearchConnection implements Serializable
	{
		static final long serialVersionUID = 1L;

		public final WingedEdge edge;
		public final Tri tri;
		public final boolean isVirtual;
		public final IDistFactor distFactor;

		private SearchConnection(WingedEdge edge, Tri tri, boolean isVirtual, IDistFactor distFactor)
		{
			this.edge = edge;
			this.tri = tri;
			this.isVirtual = isVirtual;
			this.distFactor = distFactor;
		}
	}

	public interface IEdgeGoal extends IPathGoal,Serializable
	{
		Set<WingedEdge> getEdges();

		@Override
		default void getRooms(Consumer<ANode> rooms)
		{
			for (WingedEdge edge : getEdges())
			{
				if (edge.t1!=null)
					rooms.accept(edge.t1.node);
				if (edge.t2!=null)
					rooms.accept(edge.t2.node);
			}
		}

		@Override
		default Path generatePath(KB kb, OccAgent agent, List<TriPoint> pathPoints,
			Predicate<WingedEdge> edgeFilter, boolean isVirtual, DoorDir doorDir, AStar.DebugInfo dbgInfo)
		{
			Set<WingedEdge> edges = getEdges();
			WingedEdge reachedTarget = null;
			for (int m=pathPoints.size()-1; m>=0; m--)
			{
				TriPoint tpoint = pathPoints.get(m);
				WingedEdge edge = tpoint.getEdge();
				if (edges.contains(edge))
				{
					// Reaching a target edge before the final point breaks the rule that the goal
					// edge comes last.
					assert m==pathPoints.size()-1 : "Target edge should be the last in the list";
					reachedTarget = edge;
					break;
				}
			}
			assert reachedTarget!=null;

			TriPoint lastPt = pathPoints.get(pathPoints.size()-1);
			if (reachedTarget!=null && reachedTarget.isDoor())
			{
				ANode door = reachedTarget.getDoorNode(); // TODO - door is ambiguous because we might have a virtual door that isn't the owning node of reachedTarget...
				WingedEdge doorEdge = reachedTarget;
				ArrayList<IPathSeek> path = new ArrayList<>(pathPoints.size());
				// The door is recorded on waypoints only for virtual searches.
				ANode virtualDoor = isVirtual ? door : null;
				for (int m=0; m<pathPoints.size()-1; m++)
					path.add(new WaypointSeek(pathPoints.get(m), edgeFilter, virtualDoor));

				double occRadius = agent.getGeometryRadius();
				if (door.isExitDoor())
				{
					ExitSeek seek = new ExitSeek(kb.getMesh(), door, lastPt, occRadius, edgeFilter);
					path.add(seek);
				}
				else
				{
					Point3d segmentPt = Inter3D.nearestPointOnLineSeg(doorEdge.base.n1.p, doorEdge.base.n2.p, lastPt.p);
					Mesh.DoorSegmentEndpoint[] lastSegment = kb.getMesh().getNearestTraversableDoorSegment(occRadius, door, doorEdge, segmentPt);
					// If no segment of the door is wide enough for the agent radius, the path ends
					// at a plain waypoint instead of a door seek.
					if (lastSegment==null)
					{
						path.add(new WaypointSeek(lastPt, edgeFilter));
					}
					else
					{
						if (doorDir==null)
							doorDir = getInferredEdgeDir(pathPoints, doorEdge);

						Tri destTri = doorEdge.getDestTri(doorDir);
						// If the inferred direction has no destination tri, getAdjTri is called
						// with the resulting null.
						if (destTri==null)
							destTri = doorEdge.getAdjTri(destTri);
						assert destTri != null;

						DoorSeek lastSeek = new DoorSeek(door, lastSegment, new TriPoint(destTri, lastPt.p, doorEdge), edgeFilter, isVirtual);
						path.add(lastSeek);
					}
				}

				return new Path(path, dbgInfo);
			}

			assert false : "We don't currently support ending with a non-door edge";
			return null;
		}
	}

	/** A path goal defined as a single edge */
	public static class EdgeGoal implements IEdgeGoal
	{
		static final long serialVersionUID = 1L;

		public final WingedEdge edge;

		public EdgeGoal(WingedEdge edge)
		{
			this.edge = edge;
		}

		@Override public Set<WingedEdge> getEdges() { return Collections.singleton(edge); }

		@Override
		public boolean equals(Object obj)
		{
			// Edges compare by id, so two edge instances with the same id give equal goals.
			return obj==this || (obj instanceof EdgeGoal && ((EdgeGoal)obj).edge.id==edge.id);
		}

		@Override
		public int hashCode()
		{
			return 0x1982f32b ^ edge.id;
		}

		@Override public boolean isStatic(KB kb) { return true; }

		@Override public boolean isValid(SplitEdge[] sedges, double radius) { return isTravellable(sedges, edge); }

		@Override
		public double getMinDistance(SplitEdge[] sedges, Point3d pt)
		{
			if (!isTravellable(sedges, edge))
				return Double.POSITIVE_INFINITY;
			double distsq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, pt);
			return Math.sqrt(distsq);
		}

		@Override public double getDistance(SplitEdge[] sedges, GoalDest reachResult, Point3d pt) { return getMinDistance(sedges, pt); }


		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d prevPt)
		{
			if (pc.edge!=null && pc.edge.id==edge.id)
				return new Pair<>(new GoalDest(edge), 0.0); // TODO - reached.pt == pc.pt?  distToGoal?  I guess if there were incoming signals, it won't work... I guess for now we don't need to know the actual value
			return null;
		}

		@Override
		public GoalDest quickTestReached(PathChange pc)
		{
			// internal non-door edges are reached as soon as we enter their node
			if (!edge.isDoor() && edge.isInternal())
			{
				assert edge.getNode1() == edge.getNode2();
				if (pc.tri==null || pc.tri.node != edge.getNode1())
					return null;
				return new GoalDest(edge);
			}

			if (pc.edge==null || pc.edge.id != edge.id)
				return null;

			return new GoalDest(edge);
		}


		@Override public Pair<GoalDest, TriPoint> project(SplitEdge[] shortenedEdges, Point3d p)
		{
			TriPoint tp = project(edge, shortenedEdges, p);
			if (tp==null)
				return null;
			return new Pair<>(new GoalDest(edge), tp);
		}

		@Override public TriPoint project(GoalDest reached, SplitEdge[] shortenedEdges, Point3d p)
			{ return project(reached != null ? reached.edge : null, shortenedEdges, p); }

		public TriPoint project(WingedEdge o, SplitEdge[] shortenedEdges, Point3d p)
		{
			p = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			p = getWalkablePointOnEdge(shortenedEdges, edge, p);
			if (p==null)
				return null;

			// The point is attached to t1 when it exists and to t2 otherwise.
			Tri tri = edge.t1!=null ? edge.t1 : edge.t2;
			return new TriPoint(tri, p, edge);
		}

		@Override
		public String toString() { return edge.toString(); }
	}

	/** A goal defined as a set of edges, we reach the destination when we cross the first edge of the set */
	public static class MultiEdgeGoal implements IEdgeGoal // TODO - any performance advantage from having multiple maps?
	{
		static final long serialVersionUID = 1L;

		public final Set<WingedEdge> edges;
		private transient WingedEdge[] d_edgeList;
		private transient Integer d_hashCode;

		private transient Map<ANode, List<WingedEdge>> d_internalEdges;
		private transient Set<WingedEdge> d_roomConnectingEdges;

		public MultiEdgeGoal(WingedEdge... edges)
		{
			this(Arrays.asList(edges));
		}

		public MultiEdgeGoal(Collection<? extends WingedEdge> edges)
		{
			// A single edge is stored as a singleton set, so no ordering check is needed.
			if (edges.size()==1)
				this.edges = Collections.singleton(edges.iterator().next()); // drop to a single-edge goal
			else
			{
				// Sets passed in are kept as they are and must iterate in a fixed order. That
				// order decides which internal edge quickTestReached reports first and which edge
				// wins ties in getClosest.
				assert !(edges instanceof Set) || Util.isOrdered(edges); // ordering needs to be deterministic to ensure preference is always given to navinfo's in the same order (could be arbitrary but generated by the same mesh)
				this.edges = edges instanceof Set<?> ? (Set<WingedEdge>)edges : new LinkedIdentityHashSet<>(edges);
			}
			initCache();
		}

		private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
		{
			in.defaultReadObject();
			initCache();
		}

		private void initCache()
		{
			d_edgeList = theUtil.toArray(edges, WingedEdge.class);
			d_hashCode = 0x6238fee ^ edges.hashCode();

			d_internalEdges = new IdentityHashMap<>();
			d_roomConnectingEdges = new IdentityHashSet<>();
			for (WingedEdge edge : edges)
			{
				// Non-door edges and internal doors are grouped by node and reached when that node
				// is entered. Only doors between rooms must actually be crossed.
				if (!edge.isDoor() || edge.isInternal())
				{
					assert edge.getNode1() == edge.getNode2();
					d_internalEdges.computeIfAbsent(edge.getNode1(), r->new ArrayList<>()).add(edge);
				}
				else d_roomConnectingEdges.add(edge);
			}
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj==this || (obj instanceof MultiEdgeGoal && ((MultiEdgeGoal)obj).edges.equals(edges));
		}

		@Override public int hashCode() { return d_hashCode; }
		@Override public Set<WingedEdge> getEdges() { return edges; }
		@Override public boolean isStatic(KB kb) { return true; }


		private WingedEdge[] getEdgeList() { return d_edgeList; }
		private Map<ANode, List<WingedEdge>> getInternalEdges() { return d_internalEdges; }
		private Set<WingedEdge> getRoomConnectingEdges() { return d_roomConnectingEdges; }

		@Override public boolean isValid(SplitEdge[] sedges, double radius)
		{
			for (WingedEdge edge : getEdgeList())
				if (isTravellable(sedges, edge))
					return true;
			return false;
		}

		@Override
		public double getMinDistance(SplitEdge[] sedges, Point3d pt)
		{
			double minDistSq = Double.POSITIVE_INFINITY;
			for (WingedEdge edge : getEdgeList())
			{
				if (!isTravellable(sedges, edge))
					continue;
				double distSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, pt);
				if (distSq < minDistSq)
					minDistSq = distSq;
			}
			// Infinity is returned when no edge is travellable. sqrt would also give infinity, so
			// the check only skips the call.
			return minDistSq==Double.POSITIVE_INFINITY ? minDistSq : Math.sqrt(minDistSq);
		}

		@Override
		public double getDistance(SplitEdge[] sedges, GoalDest reachResult, Point3d pt)
		{
			assert reachResult.edge!=null;
			WingedEdge edge = reachResult.edge;
			assert isTravellable(sedges, edge);

			double distsq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, pt);
			return Math.sqrt(distsq);
		}

		public WingedEdge getClosest(SplitEdge[] sedges, Point3d pt)
		{
			double minDistSq = Double.MAX_VALUE;
			WingedEdge closestEdge = null;
			for (WingedEdge edge : getEdgeList())
			{
				if (!isTravellable(sedges, edge))
					continue;
				double distSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, pt);
				if (distSq < minDistSq)
				{
					minDistSq = distSq;
					closestEdge = edge;
				}
			}
			return closestEdge;
		}

		@Override
		public Pair<GoalDest, Double> testReached(PathChange pc, Point3d prevPt)
		{
			if (pc.edge != null && edges.contains(pc.edge))
				return new Pair<>(new GoalDest(pc.edge), 0.0); // TODO - reached.pt == pc.pt?  distToGoal?  I guess if there were incoming signals, it won't work... I guess for now we don't need to know the actual value
			return null;
		}

		@Override public GoalDest quickTestReached(PathChange pc)
		{
			if (pc.edge != null && getRoomConnectingEdges().contains(pc.edge))
				return new GoalDest(pc.edge);

			if (pc.tri != null)
			{
				List<WingedEdge> roomEdges = getInternalEdges().getOrDefault(pc.tri.node, Collections.emptyList());
				if (!roomEdges.isEmpty())
					return new GoalDest(roomEdges.get(0));
			}
			return null;
		}

		@Override
		public Pair<GoalDest, TriPoint> project(SplitEdge[] shortenedEdges, Point3d pt)
		{
			WingedEdge closestEdge = getClosest(shortenedEdges, pt);
			if (closestEdge == null)
				return null;
			return new Pair<>(new GoalDest(closestEdge), project(closestEdge, shortenedEdges, pt));
		}

		@Override public TriPoint project(GoalDest reachResult, SplitEdge[] shortenedEdges, Point3d p)
			{ return project(reachResult != null ? reachResult.edge : null, shortenedEdges, p); }

		public TriPoint project(WingedEdge edge, SplitEdge[] shortenedEdges, Point3d pt)
		{
			// A null edge, such as a null reach result, falls back to the nearest travellable
			// edge.
			if (edge == null)
			{
				edge = getClosest(shortenedEdges, pt);
				if (edge == null)
					return null;
			}

			pt = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, pt);
			pt = getWalkablePointOnEdge(shortenedEdges, edge, pt);

			if (pt==null)
				return null;

			Tri tri = edge.t1!=null ? edge.t1 : edge.t2;
			return new TriPoint(tri, pt, edge);
		}

		@Override
		public String toString() { return edges.toString(); }
	}

	private static Point3d getWalkablePointOnEdge(SplitEdge[] shortenedEdges, WingedEdge edge, Point3d pt)
	{
		// A null entry means the edge is not shortened, so the point is used as it is. Otherwise
		// it snaps to the nearest allowed part.
		SplitEdge sedge = shortenedEdges[edge.id];
		if (sedge == null)
			return pt;
		return sedge.findClosest(pt);
	}

	private static boolean isTravellable(SplitEdge[] sedges, WingedEdge edge)
	{
		SplitEdge sedge = sedges[edge.id];
		// An edge with no shortened entry counts as fully travellable.
		return sedge==null || sedge.isTravellable();
	}

	public static DoorDir getInferredEdgeDir(List<TriPoint> pathPoints, WingedEdge endEdge)
	{
		if (endEdge.isExit())
			return endEdge.getExitDir();

		// An empty path defaults to POSITIVE.
		if (pathPoints.isEmpty())
			return DoorDir.POSITIVE;

		for (int m=pathPoints.size()-1; m>=0; m--)
		{
			TriPoint pathPt = pathPoints.get(m);
			WingedEdge edge = pathPt.getEdge();
			if (edge==endEdge)
			{
				if (m>0)
				{
					TriPoint prevPt = pathPoints.get(m-1);
					// The direction is taken from the side the path came from. The tri across from
					// the previous point's tri is the destination.
					return endEdge.getDir(endEdge.getAdjTri(prevPt.tri));
				}
				return endEdge.getDir(pathPt.tri);
			}
		}

		assert false : "doorEdge needs to be in pathEdges";
		return DoorDir.POSITIVE;
	}

	// ====================================================================================================================
	//	HELPER ALGORITHMS
	// ====================================================================================================================

	/**
	 * Determine if a path exists in the mesh.
	 *
	 * @param navMesh A terrain-enriched mesh
	 * @param startTri The starting tri for the path (the tri the center of our agent currently rests on)
	 * @param startEdge Our starting edge, if applicable, in case we are straddling another edge.  If the startVertex is non-null then pathing starts from
	 * 	the edge's owning triangle instead.
	 * @param startVertex Our starting vertex, if applicable.
	 * @param startPt The starting point in the starting tri.  Starting triangle should match the center column of the starting tri.
	 * @param goal Whatever we are trying to find a path to (point, edge, room, etc.)
	 * @param radius How large around the path to check, for collisions, line-of-sight, etc. (ie. agent radius plus some fudge factor)
	 * @param pathFilter Used to filter out certain mesh edges during the search (typically for curtain/FP views).  Can be null to indicate we want no filtering at all.
	 *
	 * @return the quick test result
	 */
	public static QuickTestResult quickTestPath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, Predicate<PathChange> pathFilter)
	{
		return AStar.quickTestPath(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, pathFilter);
	}

	// ====================================================================================================================
	//	PATH SEARCHING
	// ====================================================================================================================

	/**
	 * Generate a path from our start location to the provided goal using our default method.
	 *
	 * @param navMesh A terrain-enriched mesh
	 * @param startTri The starting tri for the path (the tri the center of our agent currently rests on)
	 * @param startEdge Our starting edge, if applicable, in case we are straddling another edge.  If the startVertex is non-null then pathing starts from
	 * 	the edge's owning triangle instead.
	 * @param startVertex Our starting vertex, if applicable.
	 * @param startPt The starting point in the starting tri.  Starting triangle should match the center column of the starting tri.
	 * @param goal Whatever we are trying to find a path to (point, edge, room, etc.)
	 * @param radius How large around the path to check, for collisions, line-of-sight, etc. (ie. agent radius plus some fudge factor)
	 * @param abortDist The maximum length of the path before we will fail - Double.POSITIVE_INFINITY means to ignore this and path even very long routes
	 * @param pathFilter Used to filter out certain mesh edges during the search (typically for curtain/FP views).  Can be null to indicate we want no filtering at all.
	 * @param dbgInfo Used for debugging the search - if provided a callback with A*'s debug info (open & closed points) is called.  If null, it has no effect.
	 */
	public static IPathResult getPath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo)
	{
		return getPath(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo, DEFAULT_GEN_TYPE);
	}

	/**
	 * Generate a path from our start location to the provided goal using one of the provided algorithms.
	 * See the overload for the other parameters.
	 *
	 * @param algorithm The algorithm to use
	 */
	public static IPathResult getPath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo, GeneratorType algorithm)
	{
		theTimer timer = null;

		IPathResult result = algorithm.algorithm.generatePath(navMesh, startTri, startEdge, startVertex, startPt,
			goal, radius, abortDist, pathFilter, dbgInfo);

		return result;
	}

	public interface IPathGen
	{
		IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
			IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo);
	}

	private static IPathResult getPathAStar(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo)
	{
		IPathResult result = getPathAStar(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo,
			AStar.DEFAULT_ASTAR_TYPE);

		return result;
	}

	private static IPathResult compareAStar(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo, AStar.IAStar test)
	{
		// The sampled A* with an unlimited sample count is used as the reference shortest path,
		// and only the length difference is printed. The reference result is returned even when
		// the tested algorithm does better.
		IPathResult shortest = getPathAStar(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo,
			new AStar.AStarSampled(1, Integer.MAX_VALUE, 0.1));
		if (!shortest.isSuccessful())
			return shortest;
		IPathResult testAlg = getPathAStar(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo, test);
		System.out.printf("path diff: %g m%n", testAlg.getLength()-shortest.getLength());
		return shortest;
	}

	private static IPathResult getPathAStar(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo, AStar.IAStar algorithm)
	{
		IPathResult result = algorithm.generatePath(navMesh, startTri, startEdge, startVertex, startPt,
			goal, radius, abortDist, pathFilter, dbgInfo);

		if (result instanceof AStar.AStarSuccess)
		{
			// An A* success that cannot be string-pulled is reported as a BOUNDARY failure.
			PathSuccess path = getPath(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, pathFilter, (AStar.AStarSuccess)result);
			if (path==null)
				return new PathFailure(IPathResult.BOUNDARY);
			return path;
		}
		return result;
	}

	private static IPathResult getPathGeodesic(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo)
	{
		GeodesicPlanner gp = new GeodesicPlanner(navMesh);
		return gp.getPath(startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter);
	}

	public static IPathResult testPath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
		IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo)
	{
		return AStar.getPathAStarDetailed(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo);
	}


	private static PathSuccess getPath(Mesh mesh, Tri startTri, WingedEdge startEdge, Vertex startVert, Point3d startingPt,
		IPathGoal goal, double radius, Predicate<PathChange> pathFilter, AStar.AStarSuccess astar)
	{
		if (astar==null)
			return null;

		Pair<AStar.MTSearchNode, List<TriEdge>> path = AStar.getPathEdgePointsAndRootNode(astar.node);
		AStar.MTSearchNode root = path.v1;
		List<TriEdge> forwardEdges = path.v2;

		// When the search root sits on an edge, the first forward edge is that root crossing, so
		// it is skipped before string pulling. This happens only if at least two edges exist.
		List<TriEdge> spEdges = root.edge==null || forwardEdges.size()<2 ? forwardEdges : forwardEdges.subList(1, forwardEdges.size());
		// When starting on an edge, the tri of the first forward edge becomes the start tri.
		Tri firstTriCorrection = root.edge==null ? startTri : forwardEdges.get(0).tri;
		TriPoint startPt = new TriPoint(firstTriCorrection, startingPt, root.edge);

		List<TriPoint> pts = StringPull.stringPullFixedStartPoint(mesh, spEdges, astar.goalReached, startPt,
			goal, radius);

		if (pts==null)
			return null;

		// The string-pulled start point can land in a different tri. It is forced back to the
		// corrected start tri so the path begins where the search began.
		if (pts.get(0).tri!=firstTriCorrection)
		{
			pts = new ArrayList<>(pts);
			pts.set(0, new TriPoint(firstTriCorrection, pts.get(0).p, root.edge));
		}

		PathSuccess result = new PathSuccess(pts, astar.goalReached, astar.getLength(), astar.getCost());

		// Cleanup runs only when the A* result asks for it, and it may return the same path.
		if (astar.needsCleanup)
			result = cleanupPath(mesh, startEdge, startVert, astar.goalReached, radius, pathFilter, result);

		return result;
	}

	public static boolean mightNeedCleanup(Mesh mesh, double radius, PathSuccess path)
	{
		SplitEdge[] sedges = mesh.getShortenedEdges(radius);
		for (TriEdge edge : path.getEdges())
		{
			SplitEdge sedge = sedges[edge.edge.id];
			if (sedge==null)
				return true; // all internal edges need cleanup
			// A travellable edge whose first split is at 0 or whose last split is at 1, within
			// 1e-6, is trimmed at one end only.
			if (sedge.isTravellable() && (theUtil.eq0(sedge.splits[0], 1e-6) || theUtil.eq(sedge.splits[sedge.splits.length-1], 1, 1e-6)))
				return true; // if we are only 1 trimmed from the start or end (ie. on ramps) then we'll need to start on an edge instead of a vertex
		}
		return false;
	}

	public static PathSuccess cleanupPath(Mesh mesh, WingedEdge startEdge, Vertex startVert, GoalDest goalReached, double radius,
		Predicate<PathChange> pathFilter, PathSuccess dirtyPath)
	{
		switch(mesh.getParam().path_cleanup)
		{
			case DISABLED:
				return dirtyPath;
			case ALWAYS:
				break;
			case IF_NECESSARY:
				if (!mightNeedCleanup(mesh, radius, dirtyPath)) // test if we have disabled any of the internal edges cleanup anyway (if not, the path can't possibly be illegal)
					return dirtyPath;
				break;
		}

		if (dirtyPath.points.size()<=2)
			return dirtyPath;

		List<Integer> corners = new ArrayList<>();
		// Index 0 is always a corner, and every corner indexes into dirtyPath, so the start edge
		// and start vertex can be reused when corner is 0.
		corners.add(0); // corners will always be points in dirtypath - this is also important to know so we know when to start at a vertex instead of an edge
		for (int ix=0; ix<dirtyPath.points.size()-1;)
		{
			int nextIx = prunePoints(dirtyPath.points, ix, false);
			if (nextIx!=ix)
				corners.add(nextIx);
			ix=nextIx;
		}

		if (corners.isEmpty())
			return dirtyPath;

		// The last point is appended if pruning stopped before it, so the walk always ends at the
		// path's end.
		if (corners.get(corners.size()-1)!=dirtyPath.points.size()-1)
			corners.add(dirtyPath.points.size()-1);

		if (corners.size()<=2) // there are no pruned points, as one of the corners would have to be somewhere in the middle
			return dirtyPath;

		List<TriPoint> resultPoints = new ArrayList<>();
		boolean resultModified = false;

		BiPredicate<TriPoint, TriPoint> equalPoints = (p1,p2) -> p1.tolEquals(p2, 1e-12);

		Consumer<List<TriPoint>> addPathPoints = subPath -> {
			assert !subPath.isEmpty();
			// Neighbouring sub-paths share their corner point. Dropping the repeated first point
			// keeps it from appearing twice in the result.
			if (!resultPoints.isEmpty() && equalPoints.test(resultPoints.get(resultPoints.size()-1), subPath.get(0)))
				subPath = subPath.subList(1, subPath.size());
			resultPoints.addAll(subPath);
		};

		IntConsumer addPointsToNextCorner = currCorner -> {
			int fromIx = corners.get(currCorner);
			int toIx = corners.get(currCorner+1);
			addPathPoints.accept(dirtyPath.points.subList(fromIx, toIx+1));
		};

		BiIntToDoubleFunction getExistingCost = (fromCorner, toCorner) -> {
			int fromIx = corners.get(fromCorner);
			int toIx= corners.get(toCorner);
			List<TriPoint> path = dirtyPath.points.subList(fromIx, toIx+1);
			return getPathCost(path);
		};

		for (int cornerIx=0; cornerIx<corners.size()-1; )
		{
			int corner = corners.get(cornerIx);
			TriPoint startPt = dirtyPath.points.get(corner);

			// if this is the last corner to try, might as well just add the rest of the path as-is since we can't test anything between the last two
			if (cornerIx==corners.size()-2)
			{
				addPointsToNextCorner.accept(cornerIx);
				break;
			}

			WingedEdge sEdge;
			Vertex sVert;
			if (corner == 0)
			{
				// 1st point - we simply use the startEdge/startVertex since we could (potentially) start mid-edge
				sEdge = startEdge;
				sVert = startVert;
			}
			else if (!resultPoints.isEmpty())
			{
				// if we've already appended something, then we can use whatever edge the last point ended on to ensure the next part is reachable (this will be the near edge of the opening)
				TriPoint prevPt = resultPoints.get(resultPoints.size()-1);
				sEdge = prevPt.getEdge();
				sVert = null;
			}
			else
			{
				// no known start edge or vertex
				sEdge = null;
				sVert = null;
			}

			@SuppressWarnings("unchecked")
			Pair<AStar.AStarSuccess,Integer>[] resultPath = new Pair[] {null};


			// TODO - since we have to search forwards anyway to the closest HEAD (which on average would be very far) the binary search is convoluted and we might be better to just do the a* walk directly!
			int searchResult = Collections.binarySearch(
				corners.subList(cornerIx+2, corners.size()),
				-1,  // a negative key lets the comparator tell the key apart from the (non-negative) corner indices
				(element, key) -> {
					// Collections.binarySearch may pass the key as either argument, so the
					// non-negative value is taken as the corner under test and the -1 key is
					// ignored.
					int nextCorner = element >= 0 ? element : key; // the corner being tested, not the key
					TriPoint destPt = dirtyPath.points.get(nextCorner);

					// Only the final corner uses the real goal, so an edge goal still ends on its
					// edge. Every other corner is treated as a point goal.
					IPathGoal goal = nextCorner<dirtyPath.points.size()-1 ? new PointGoal(destPt)
						: goalReached.edge != null ? new EdgeGoal(goalReached.edge)
						: new PointGoal(goalReached.point);

					GetNodeAlongLine nextNode = new GetNodeAlongLine(startPt.p, Util3D.vectorN(startPt.p, destPt.p));
					AStar.IAStar astar = new AStar.AStarSingle(nextNode);
					IPathResult visResult = astar.generatePath(mesh, startPt.tri, sEdge, sVert, startPt.p,
						goal, radius, Double.POSITIVE_INFINITY, pathFilter, null);

					// A failed straight-line search means this corner and all later ones count as
					// not visible, so the search moves toward earlier corners.
					if (!visResult.isSuccessful())
						return 1;

					// On success the comparator records the path and its corner before sending the
					// search to later corners. The last success recorded is the farthest visible
					// corner, because visibility is assumed to hold for a prefix of the corners.
					resultPath[0] = new Pair<>((AStar.AStarSuccess)visResult, nextCorner);
					return -1;
				});

			assert searchResult<0; // the comparator never returns 0, so the search always fails
			// The insertion point counts how many corners after cornerIx+1 were reachable. Zero
			// means none, and k means corners[cornerIx+1+k] was the last one reached.
			int firstNonVis = -searchResult-1;
			if (firstNonVis == 0)
			{
				assert resultPath[0]==null;
				// we can't take any shortcut - just move on to the next in our list (which is obviously going to be visible) - but we need to append ALL intermediate nodes along the 'affected' path
				addPointsToNextCorner.accept(cornerIx);
				cornerIx++;
			}
			else
			{
				// the last corner reachable by a straight path
				assert resultPath[0]!=null;
				// Example: with cornerIx=0 and firstNonVis=2, the sublist starts at corner index
				// 2, so the last visible corner is index 3.
				int nextVisCorner = cornerIx+2+firstNonVis-1;
				assert corners.get(nextVisCorner).intValue() == resultPath[0].v2.intValue();
				List<TriPoint> newPath = resultPath[0].v1.getPoints();
				double nextVisCost = resultPath[0].v1.getCost(); // we should prefer simpler paths, so we compare cost instead of length
				double existingCost = getExistingCost.applyAsDouble(cornerIx, nextVisCorner);
				// The shortcut is taken only if its cost does not exceed the existing cost by more
				// than 1e-3, so a detour at equal cost is not replaced.
				if (theUtil.le(nextVisCost, existingCost, 1e-3))
				{
					addPathPoints.accept(newPath);
					cornerIx = nextVisCorner;
					resultModified=true;
				}
				else
				{
					addPointsToNextCorner.accept(cornerIx);
					cornerIx++;
				}
			}
		}

		// When no shortcut was accepted, the original object is returned unchanged.
		if (!resultModified)
			return dirtyPath;

		// The straight-line search may end next to the goal edge without recording it. The dirty
		// path's last point is added back so testPathPoints still finds the goal edge.
		if (goalReached.edge != null)
		{
			// put the final point on the goal edge back if the cleaned path no longer ends on it
			TriPoint lastDirtyPoint = dirtyPath.points.get(dirtyPath.points.size()-1);
			assert goalReached.edge == lastDirtyPoint.getEdge();
			TriPoint lastNewPoint = resultPoints.get(resultPoints.size()-1);
			assert lastDirtyPoint.tri==lastNewPoint.tri;
			if (lastNewPoint.getEdge()!=lastDirtyPoint.getEdge())
				resultPoints.add(lastDirtyPoint);
		}

		// run IPathResult.testPathPoints()
		if (!IPathResult.testPathPoints(resultPoints, goalReached))
			return dirtyPath;

		return new PathSuccess(resultPoints, goalReached);
	}

	public static double getPathLength(List<TriPoint> pts)
	{
		if (pts.size()<2)
			return 0;
		double len = 0;
		Iterator<TriPoint> it = pts.iterator();
		TriPoint ptLast = it.next();
		while (it.hasNext())
		{
			TriPoint pt = it.next();
			len += ptLast.p.distance(pt.p);
			ptLast = pt;
		}
		return len;
	}

	public static double getPathCost(List<TriPoint> pts)
	{
		if (pts.size()<2)
			return 0;
		double cost = 0;
		Iterator<TriPoint> it = pts.iterator();
		TriPoint ptLast = it.next();
		while (it.hasNext())
		{
			TriPoint pt = it.next();
			cost += getCost(ptLast.tri, ptLast.p.distance(pt.p));
			ptLast = pt;
		}
		return cost;
	}

	public static double getCost(Tri crossedTri, double crossDist)
	{
		// TODO - possibly elevator edge connectors should also have some penalty?!

		if (crossedTri!=null && crossedTri.terrain!=null)
			crossDist *= crossedTri.getSpeedModifier().getDistanceFactorHACK();
		return crossDist;
	}

	private static void recordDebugInfo(AStar.DebugInfo[] di, Consumer odbg, AStar.DebugInfo info)
	{
		di[0] = info;
		odbg.accept(info);
	}

	public interface IPathResult
	{
		int BOUNDARY = 1;
		int PATH_TOO_NARROW = 2;
		int EDGE_FILTERED = 4;
		int TOO_FAR = 8;

		boolean isSuccessful();
		double getLength();
		double getCost();
		List<TriPoint> getPoints(); // might be null

		static boolean testPathPoints(List<TriPoint> points, GoalDest goal)
		{
			// ensure the path is actually traversable on the actual tri points (ie. can catch bugs in the funnel algorithm)
			if (points.size()<2)
				return true;

			// Consecutive points must lie in distinct, adjacent tris. A repeated tri fails the
			// check.
			BiPredicate<TriPoint, TriPoint> testAdjTris = (prev,curr) -> prev.tri!=curr.tri && prev.tri.isAdjacent(curr.tri);

			TriPoint prev = points.get(0);
			int lastIx = points.size()-1;
			for (int m=1; m<lastIx; m++)
			{
				TriPoint next = points.get(m);
				if (!testAdjTris.test(prev, next))
					return false; // path not traversable!
				prev=next;
			}

			TriPoint last = points.get(lastIx);
			// For a point goal or an exit edge, the last point must share the previous point's tri
			// instead of being adjacent to it.
			if (goal.point!=null || goal.edge.isExit()) // generally the last tri should be adjacent to prev but if we are pathing to an exit it gets sticky
			{
				if (prev.tri!=last.tri)
					return false;
			}
			else
			{
				if (!testAdjTris.test(prev, last))
					return false; // path not reachable!
			}

			if (goal.edge!=null && goal.edge!=last.getEdge())
				return false; // ends with door edge but not leading to its destination!


			return true;
		}

		default Collection<TriEdge> getEdges()
		{
			List<TriPoint> points = getPoints();
			if (points==null)
				return null;
			return theUtil.flatMap(getPoints(), p->
			{
				WingedEdge e = p.getEdge();
				return e!=null ? Collections.singleton(new TriEdge(p.tri, e)) : Collections.emptyList();
			});
		}

		int getFailureCodes();
		/**
		 * All bits in type must be set. For example, test(BOUNDARY|TOO_FAR) needs codes with both
		 * 1 and 8.
		 */
		default boolean test(int type) { return (getFailureCodes()&type)==type; }
		default boolean testBoundary() { return test(BOUNDARY); }
		default boolean testPathTooNarrow() { return test(PATH_TOO_NARROW); }
		default boolean testEdgeFiltered() { return test(EDGE_FILTERED); }
		default boolean testTooFar() { return test(TOO_FAR); }
	}

	public static class PathSuccess implements IPathResult
	{
		public final List<TriPoint> points;
		public final GoalDest goal;

		private final double d_cost;
		private final double d_length;

		public PathSuccess(List<TriPoint> points, GoalDest goal)
		{
			// NaN marks length and cost as not yet known, so they are computed from the points
			// when asked for.
			this(points, goal, Double.NaN, Double.NaN);
		}

		public PathSuccess(List<TriPoint> points, GoalDest goal, double length, double cost)
		{
			assert IPathResult.testPathPoints(points, goal);
			this.points = points;
			this.goal = goal;

			d_cost = cost;
			d_length = length;
		}

		public GoalDest getGoalReached() { return goal; }

		@Override public boolean isSuccessful() { return true; }
		@Override public double getLength() { return !Double.isNaN(d_length) ? d_length : PathGen.getPathLength(points); }
		@Override public double getCost() { return !Double.isNaN(d_cost) ? d_cost : PathGen.getPathCost(points); }
		@Override public List<TriPoint> getPoints() { return points; }
		@Override public int getFailureCodes() { return 0; }
	}

	public static class PathFailure implements IPathResult
	{
		public final int types;

		public PathFailure(int types) { this.types = types; }

		@Override public boolean isSuccessful() { return false; }
		@Override public double getLength() { return Double.POSITIVE_INFINITY; }
		@Override public double getCost() { return Double.POSITIVE_INFINITY; }
		@Override public List<TriEdge> getEdges() { return null; }
		@Override public List<TriPoint> getPoints() { return null; }
		@Override public int getFailureCodes() { return types; }
	}

	private static class GetNodeAlongLine implements AStar.IGetNextNode
	{
		public final Point3d p;
		public final Vector3d v;


		public GetNodeAlongLine(Point3d p, Vector3d v)
		{
			this.p = p;
			this.v = v;
		}

		@SuppressWarnings("unused")
		@Override
		public AStar.MTSearchNode get(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, IPathGoal goal, double radius, int id, AStar.MTSearchNode parent,
			Tri dstTri, WingedEdge edge, boolean landedOnEdge, IDistFactor getDistFactor)
		{
			Supplier<Point3d> getEdgePoint = () -> {
				Point3d ep = edge.p1();
				Vector3d edir = Util3D.vector(ep, edge.p2());

				// The 2D intersection of the search line with the edge uses a 1e-6 tolerance. The
				// second value is the parameter along the edge, from 0 to 1.
				double[] isect = Inter2D.isectLineLine(p.x, p.y, v.x, v.y,  ep.x, ep.y, edir.x, edir.y,  1e-6);
				if (isect!=null)
				{
					// The parameter is clamped to [0,1] only when within 1e-6 of the range. A
					// value further outside becomes NaN and the edge is rejected.
					isect[1] = thunderheadeng.geometry.Util.clampTIfValid(isect[1], 0, 1, 1E-6);

					if (Double.isNaN(isect[1]))
						return null;


					SplitEdge sedge = sedges[edge.id];

					// A crossing that lands on a blocked part of a shortened edge rejects this
					// node, so the straight line cannot pass there.
					if (sedge!=null && !sedge.isCrossable(isect[1], 1e-9)) // if we snap exactly to an endpoint then we don't want to treat it as 'bad', just return the endpoint
						return null;
					return edge.get(isect[1]);
				}

				// if we can't intersect the line (ie. lines are parallel), then just go for the midpoint
				return edge.base.midpoint();
			};

			Point3d dstPt = getEdgePoint.get();
			if (dstPt==null)
				return null;

			return AStar.MTSearchNode.newDestNode(id, sedges, parent, dstTri, edge, landedOnEdge, dstPt, parent.corner, goal,
				null, getDistFactor);
		}
	}
}
