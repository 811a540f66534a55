package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.steering.OccPathDebug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Local subgoal of steering toward one door; equality and hash use only the door, so isVirtual
 * does not tell two targets apart.
 */
public class LocalDoorTarget implements ILocalTarget, Serializable
{
	private static final long serialVersionUID = 1L;

	public final ANode door;
	
	//passed on to the goal when generating a path to an internal door
	public final boolean isVirtual;

	private transient PathGen.IEdgeGoal d_goal;

	
	public LocalDoorTarget(ANode door)
	{
		this(door, false);
	}
	
	
	public LocalDoorTarget(ANode door, boolean isVirtual)
	{
		this.door = door;
		this.isVirtual = isVirtual;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		return (obj == this || (obj instanceof LocalDoorTarget &&
			((LocalDoorTarget)obj).door == door));
	}
	
	
	@Override
	public int hashCode()
	{
		return 0x9243A834 ^ door.hashCode();
	}
	
	
	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode target)
	{
		return (Vector3d)kb.getPathEstimates().getDistanceField(kb,
			target, door).getValue(agent.getLoc());
	}
	
	
	/**
	 * Transient and built lazily, so it is rebuilt after deserialization.
	 */
	private PathGen.IEdgeGoal getGoal()
	{
		if (d_goal != null)
			return d_goal;
		
		d_goal = PathGen.newDoorGoal(door);
		return d_goal;
	}

	
	@Override
	public boolean isReachable(KB kb, OccAgent agent,
		Predicate<PathChange> pathPlanningFilter)
	{
		//tests the path without constructing it
		PathGen.IPathGoal pathGoal = getGoal();
		// Search only (testOnly), with no debug consumer, so no path points are built.
		PathGen.IPathResult searchResult = getPath(kb, agent,
			pathPlanningFilter, pathGoal, null, true);
		return (searchResult.isSuccessful());
	}
	

	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
		Predicate<PathChange> pathPlanningFilter,
		IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo)
	{
		PathGen.IEdgeGoal pathGoal = getGoal();

		Mesh m = kb.getMesh();

		OccPathDebug dbgInfo = new OccPathDebug(kb, agent);

		PathGen.IPathResult searchResult = getPath(kb, agent,
			pathPlanningFilter, pathGoal, dbgInfo.getConsumer(), false);
		
		if (! searchResult.isSuccessful())
			return null;

		//restrict doors to the ones selected by A* search (there can be more
		//possible paths than the A* search identifies)
		ArrayList<TriEdge> pathEdges = new ArrayList(searchResult.getEdges());
		// The filter lets path generation cross only doors on the found edges, so the built path
		// follows that route.
		Predicate<WingedEdge> edgeFilter = getEdgeFilter(pathEdges);
		
		List<TriPoint> pts = searchResult.getPoints();
		
		// If the global target accepts this door, the path ends here; otherwise it is joined to
		// the precomputed tail from this door to the goal.
		boolean isGTarget = gTarget.isLocalTarget(this);

		//internal doors are continued by the precalculated path from that
		//door to the final goal
		Pair<IPath, Estimate.PointToGoalDist> p;
		if (isGTarget)
		{
			//path ends at the exit door
			p = createPathToExit(kb, agent, pts, door, pathGoal,
				edgeFilter, dbgInfo.get());
		}
		else
		{
			//internal door
			DoorDir dir = tailInfo.getDir(door);
			// tailInfo must know a direction for every internal door offered as a local target.
			assert(dir != null);

			p = createPathToInternalDoor(kb, agent, m, pts, pathGoal,
				dir, edgeFilter, tailInfo, dbgInfo.get());
		}

		return (new LocallyQuickest.LQuickPath(p.v1, pathEdges, p.v2));
	}
	
	
	private static Predicate<WingedEdge> getEdgeFilter(List<TriEdge> pathEdges)
	{
		Set<ANode> allowedDoorNodes = new LinkedIdentityHashSet(2);
		for (TriEdge edge : pathEdges)
		{
			if (edge.edge.isDoor())
				allowedDoorNodes.add(edge.edge.data.node);
		}
		
		return (EdgeFilters.filterDoors(
			Filters.accept(allowedDoorNodes)));
	}
	
	
	private static WingedEdge getDoorEdge(ANode door, List<TriPoint> path)
	{
		// Searched backwards because the door edge is expected to be the last path point.
		for (int m = path.size() - 1; m >= 0; --m)
		{
			WingedEdge edge = path.get(m).getEdge();
			if (edge.getDoorNode() == door)
			{
				assert(m == path.size() - 1) :
					"Door edge should be last on path";
				return edge;
			}
		}
		
		assert(false);
		// Reached only when the door is not on the path; falls back to the middle door edge.
		return (door.getDoorEdges().get(door.getDoorEdges().size()/2));
	}
	

	private PathGen.IPathResult getPath(KB kb, OccAgent agent,
		Predicate<PathChange> pathPlanningFilter,
		PathGen.IPathGoal pathGoal, Consumer<AStar.DebugInfo> dbgInfo, boolean testOnly)
	{
		Occupant occ = agent.getOcc();
		Mesh m = kb.getMesh();

		//check if door is openable based on expected path only
		if (door.getDoorStatus(kb, agent, false) ==
			ANode.DoorStatus.CLOSED_UNKNOWN &&
			door.getDoorEdges().stream().noneMatch(doorEdge ->
			pathPlanningFilter.test(new PathChange(occ.tri, doorEdge))))
		{
			//path planning filter has closed the doors from consideration in
			//this navigation request, so don't bother with a path search
			return (new PathGen.PathFailure(4));
		}
		
		if (testOnly)
		{
			// Both calls use the same occupant triangle, location, radius and an unbounded
			// Double.MAX_VALUE limit, so test and real searches agree.
			return (PathGen.testPath(m, occ.tri, null, null, occ.loc,
				pathGoal, occ.bodyShape.getGeomRadius(), Double.MAX_VALUE,
				pathPlanningFilter, dbgInfo));
		}
		
		PathGen.IPathResult result = PathGen.getPath(m, occ.tri, null,
			null, occ.loc, pathGoal, occ.bodyShape.getGeomRadius(),
			Double.MAX_VALUE, pathPlanningFilter, dbgInfo);
		return (result);
	}
	
	
	/**
	 * @param exitDoor Door that exits the mesh.
	 * @param pts - Path from occupant point to this door.
	 * @return Final path to the destination area.
	 */
	private static Pair<IPath, Estimate.PointToGoalDist> createPathToExit(KB kb,
		OccAgent agent, List<TriPoint> pts, ANode exitDoor, PathGen.IEdgeGoal goal,
		Predicate<WingedEdge> edgeFilter, AStar.DebugInfo dbgInfo)
	{
		assert(exitDoor.isExitDoor());

		//duplicate a single point so a path can be created
		if (pts.size() == 1)
			pts.add(pts.get(0));

		Path path = goal.generatePath(kb, agent,
			pts, edgeFilter, false, null, dbgInfo);
		
		assert(path != null);

		WingedEdge exitEdge = getDoorEdge(exitDoor, pts);

		//get the last portion of the door edge used as the entry point
		//into the door goal
		TriPoint lastPt = pts.get(pts.size() - 1);
		// Position of the last point along the exit edge, where the zero-length remainder to the
		// goal starts.
		double lastt = exitEdge.base.get(lastPt.p);

		return (new Pair(path, Estimate.PointToGoalDist.zeroPath(
			exitEdge, lastt, DoorDir.getExitDir(exitDoor))));
	}
	
	
	private Pair<IPath, Estimate.PointToGoalDist>  createPathToInternalDoor(
		KB kb, OccAgent agent,
		Mesh navMesh, List<TriPoint> pts, PathGen.IEdgeGoal goal,
		DoorDir dir, Predicate<WingedEdge> edgeFilter,
		Estimate.DoorToGoalValue tailInfo, AStar.DebugInfo dbgInfo)
	{
		//duplicate a single point so a path can be created
		if (pts.size() == 1)
		{
			// Copied so the search result's point list is not changed.
			pts = new ArrayList(pts);
			pts.add(pts.get(0));
		}

		Path path = goal.generatePath(kb, agent,
			pts, edgeFilter, isVirtual, dir, dbgInfo);
		
		assert(path != null);

		TriPoint lastPt = pts.get(pts.size() - 1);
		Estimate.PointToGoalDist dist = tailInfo.getDistFrom(lastPt.p);

		// Joins the local path with the precomputed tail to the goal, and keeps the tail distance
		// next to it.
		return (new Pair(new PartialPath(path, dist.path, dist.dist), dist));
	}
	
	
	@Override
	public double getLocalDelayEstimate(KB kb, OccAgent agent,
		LocalTimeEstimate estimator,
		double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist,
		DoubleSupplier getTransportFinishedDelay)
	{
		DoorDir dir = getLocalDoorDirection(globalDist);
		
		// An infinite limit is passed and the current sim time is given with the choice time, so
		// the estimate counts waiting since the target was chosen.
		double crossTime = estimator.getCrossTime(kb, agent, door, dir,
			localDist, Double.POSITIVE_INFINITY, tTargetChosen,
			kb.getCurrentSimTime(), getTransportFinishedDelay);
		
		return crossTime;
	}

	
	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
		LocalTimeEstimate estimator, double localDist)
	{
		//elevator travel time if the occupant is in a transport node
		ANode curNode = agent.getOcc().curNode;
		// While riding an elevator, travel time is the car's trip to this door's level and ignores
		// localDist; the door must then be a transport door with a connected level.
		if (curNode.isTransportNode())
		{
			assert(door.isTransportDoor());

			// Calls get() directly, so a transport door is required to have a connected elevator
			// level.
			ElevatorLevel dischargeLevel = door.getConnectedElevatorLevel().get();

			return (curNode.getElevatorLevel().getTravelTime(
				dischargeLevel));
		}
		else
			return (estimator.getTravelTime(kb, agent, localDist));
	}
	
	
	public DoorDir getLocalDoorDirection(Estimate.DoorToGoalValue globalTargetDist)
	{
		DoorDir dir = globalTargetDist.getDir(door);

		assert(dir != null);

		return dir;
	}

	
	@Override
	public String toString()
	{
		return door.annotatedName;
	}
}
