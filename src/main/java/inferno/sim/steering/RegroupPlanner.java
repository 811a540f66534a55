package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;

/**
 * Keeps the members of a group together around a planner. Members are connected when each is
 * within the group's distance of another, linking them all to the (temporary) leader. While the
 * group is split, members on the leader's side wait, and the others walk to the leader; once it is
 * whole again, the wrapped planner takes over.
 */
public class RegroupPlanner implements IPathPlanner, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public enum State { CONNECTED, DISCONNECTED_LEADER_SIDE, DISCONNECTED_NON_LEADER_SIDE }

	private final IPathPlanner d_planner;
	private State d_state;
	private OccAgent d_tempLeader;
	/** where the leader was when the path to it was made */
	private TriPoint d_leaderLocAtPath;

	/**
	 * The state starts null; update or getPath computes it on first use.
	 */
	public RegroupPlanner(OccAgent agent, KB kb, IPathPlanner planner) {
		d_planner = planner;
	}

	public static RegroupPlanner createRegroupPlanner(OccAgent agent, KB kb, IPathPlanner planner) {
		return new RegroupPlanner(agent, kb, planner);
	}

	public State getState() {
		return d_state;
	}

	public OccAgent getTempLeader() {
		return d_tempLeader;
	}

	/**
	 * The leader of the group, or, without one, the member closest to its goal.
	 */
	private static OccAgent findTempLeader(OccGroup group) {
		// A leader that is done is passed over for the member closest to its goal.
		if (group.getLeader() != null && !group.getLeader().isDone())
			return group.getLeader();
		OccAgent best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (OccAgent m : group.getMembers()) {
			if (m.isDone())
				continue;
			double d = m.getRemainingDistance();
			// An unknown distance ranks last, but such a member is still picked when no one else
			// qualifies.
			if (Double.isNaN(d))
				d = Double.MAX_VALUE;
			if (best == null || d < bestDist) {
				best = m;
				bestDist = d;
			}
		}
		return best;
	}

	private State computeState(KB kb, OccAgent agent) {
		OccGroup group = agent.getOcc().occupantGroup;
		// Reset on every call, so getTempLeader reflects the last computation, and is null without
		// a group of two or more.
		d_tempLeader = null;
		if (group == null || group.getCurrentSize() <= 1)
			return State.CONNECTED;
		OccAgent leader = findTempLeader(group);
		d_tempLeader = leader;
		// The leader always counts as connected to itself.
		if (leader == null || leader == agent)
			return State.CONNECTED;
		double maxDist = group.getCurrentMaxDist();
		// the members linked to the leader, each within the distance of another linked one
		List<OccAgent> members = new ArrayList<>();
		for (OccAgent m : group.getMembers())
			if (!m.isDone())
				members.add(m);
		// Members are compared by reference.
		Set<OccAgent> linked = new IdentityHashSet<>();
		Deque<OccAgent> todo = new ArrayDeque<>();
		linked.add(leader);
		todo.add(leader);
		// Breadth-first flood from the leader over all pairs. Example: maxDist 2, leader at 0, B
		// at 1.5, C at 3: C links through B though it is 3 m from the leader.
		while (!todo.isEmpty()) {
			OccAgent a = todo.poll();
			for (OccAgent m : members) {
				if (!linked.contains(m) && a.getPos().distance(m.getPos()) <= maxDist) {
					linked.add(m);
					todo.add(m);
				}
			}
		}
		// The group is whole only when every member that is not done was reached.
		if (linked.size() == members.size())
			return State.CONNECTED;
		return linked.contains(agent) ? State.DISCONNECTED_LEADER_SIDE : State.DISCONNECTED_NON_LEADER_SIDE;
	}

	@Override
	public IStatus getStatus(KB kb, OccAgent agent) {
		return d_planner.getStatus(kb, agent);
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
		d_planner.doorCrossed(t, agent, queue);
	}

	@Override
	public boolean update(KB kb, OccAgent agent, boolean forceNewPath) {
		State prev = d_state;
		d_state = computeState(kb, agent);
		boolean changed = prev != d_state;
		switch (d_state) {
		case DISCONNECTED_NON_LEADER_SIDE: {
			// A new path on a state change, when forced, or when no leader location was recorded.
			if (changed || forceNewPath || d_leaderLocAtPath == null)
				return true;
			OccGroup group = agent.getOcc().occupantGroup;
			// Half the group distance, at least 0.5 m. Example: maxDist 3 gives 1.5 m; maxDist 0.8
			// gives 0.5 m.
			double tol = Math.max(0.5, group.getCurrentMaxDist() / 2);
			return d_tempLeader.getPos().distance(d_leaderLocAtPath.p) > tol;
		}
		case DISCONNECTED_LEADER_SIDE:
			// The waiting path is kept until the state changes.
			return changed || forceNewPath;
		default:
			// back to the wrapped planner's path after regrouping
			return d_planner.update(kb, agent, forceNewPath || changed);
		}
	}

	@Override
	public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath) {
		// getPath may be called before update.
		if (d_state == null)
			d_state = computeState(kb, agent);
		switch (d_state) {
		case DISCONNECTED_NON_LEADER_SIDE: {
			IPath path = getPathToLeader(kb, agent);
			if (path != null)
				return path;
			// With no route to the leader, the agent waits instead of the path being null.
			return waitInPlace(agent);
		}
		case DISCONNECTED_LEADER_SIDE:
			return waitInPlace(agent);
		default:
			// Once any path to the leader has been made, d_leaderLocAtPath stays set, so the
			// wrapped planner is forced here.
			return d_planner.getPath(kb, agent, forceNewPath || d_leaderLocAtPath != null);
		}
	}

	/** a path that keeps the agent where it is */
	private static Path waitInPlace(OccAgent agent) {
		TriPoint loc = agent.getLoc();
		// Two equal points, because PathFollow seeks the second point; all exits are rejected.
		List<IPathSeek> pts = Arrays.asList(new WaypointSeek(loc, EdgeFilters.rejectAllExits()),
				new WaypointSeek(loc, EdgeFilters.rejectAllExits()));
		return new Path(pts, null);
	}

	private IPath getPathToLeader(KB kb, OccAgent agent) {
		TriPoint dest = d_tempLeader.getLoc();
		// Recorded before searching, so a failed search also resets the drift check in update.
		d_leaderLocAtPath = dest;
		TriPoint loc = agent.getLoc();
		Predicate<PathChange> pathFilter = agent.generatePathFilter(kb, Filters.acceptAll(Tri.class), EdgeFilters.rejectAllExits(),
				OccAgent.PathFilterType.POINT_TO_POINT);
		PathGen.IPathGoal goal = new PathGen.PointGoal(d_tempLeader);
		OccPathDebug dbg = new OccPathDebug(kb, agent);
		PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), loc.tri, null, null, loc.p, goal,
				agent.getGeometryRadius(), Double.POSITIVE_INFINITY, pathFilter, dbg.getConsumer());
		if (!result.isSuccessful())
			return null;
		return goal.generatePath(kb, agent, result.getPoints(), EdgeFilters.rejectAllExits(), false, null, dbg.get());
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
		return d_planner.getTransientEdgeFilter(kb, agent);
	}

	@Override
	public void setRoom(ANode room, OccAgent agent) {
		d_planner.setRoom(room, agent);
	}

	/**
	 * Seeking along the paths of a regroup planner.
	 */
	public static class RegroupPlannerSeek extends Seek {
		private static final long serialVersionUID = 1L;

		public RegroupPlannerSeek(KB kb, OccAgent agent, RegroupPlanner planner) {
			super(kb, agent, planner, Double.NaN, null);
		}
	}

	/**
	 * Open-loop movement along the paths of a regroup planner.
	 */
	public static class RegroupPlannerMoveToGoal extends MoveToGoal {
		private static final long serialVersionUID = 1L;

		public RegroupPlannerMoveToGoal(KB kb, OccAgent agent, RegroupPlanner planner) {
			super(kb, agent, planner);
		}
	}

	/**
	 * Wandering in rooms that also keeps the group together: members cut off from their leader
	 * walk back to it first.
	 */
	public static class RegroupPlannerWanderRoomSafe extends WanderRoomSafe {
		private static final long serialVersionUID = 1L;

		private final RegroupPlanner d_regroup;
		private Seek d_regroupSeek;

		public RegroupPlannerWanderRoomSafe(OccAgent agent, KB kb, ISeekCalc wander, Collection<ANode> rooms, IPathPlanner backupPlanner) {
			super(wander, rooms, backupPlanner);
			d_regroup = new RegroupPlanner(agent, kb, backupPlanner);
		}

		@Override
		protected boolean needsBackup(KB kb, OccAgent agent) {
			// Recomputed each call and stored in the inner planner, whose Seek then plans from
			// this state.
			d_regroup.d_state = d_regroup.computeState(kb, agent);
			return d_regroup.d_state == State.DISCONNECTED_NON_LEADER_SIDE || super.needsBackup(kb, agent);
		}

		@Override
		protected ISeekCalc getBackup(KB kb, OccAgent agent) {
			if (d_regroupSeek == null)
				d_regroupSeek = new Seek(kb, agent, d_regroup, Double.NaN, null);
			return d_regroupSeek;
		}
	}
}
