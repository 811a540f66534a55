/*
 * Seek area made of a collection of rooms: a point is inside when its triangle's node is one of
 * them, and the rooms are its destination rooms. Idle steering pairs a wander-style seek with a
 * backup point. The seek is wrapped in WanderRoomSafe, or its regroup variant for grouped
 * occupants, with a RoomGoal planner as fallback. The area is urgent when the base class says so
 * or when any room has an elevator level.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.RoomGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.SeekPathAwayFromDoors;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

public class RoomSeekArea extends ASeekArea {

	private static final long serialVersionUID = 1L;

	public final Collection<ANode> rooms;

	public RoomSeekArea(Collection<ANode> rooms) {
		this(rooms, 2);
	}

	public RoomSeekArea(Collection<ANode> rooms, int options) {
		super(options);
		this.rooms = rooms;
	}
	
	@Override
	public boolean isEqual(ISeekArea obj) {
		if (obj == this) {
			return true;
		}
		if (!super.isEqual(obj)) {
			return false;
		}
		RoomSeekArea rsa = (RoomSeekArea)obj;
		return GoalUtil.setsEqual(rooms, rsa.rooms);
	}
	
	@Override
	public ISteeringBehavior getIdleSteer(final KB kb, final OccAgent agent, final IdleParams idleParams) {
		return SteerUtil.newIdleSteer(kb, agent, idleParams, () -> getIdleSeek(kb, agent, idleParams),
				() -> getSfpeBackupPoint(kb, agent));
	}
	
	/**
	 * Only for occupants requiring assistance, this scans the goals after the current one in the
	 * top behavior. A DetachGoal sets avoidAllDoors, and an ISeekGoal that is not a
	 * ChangeBehaviorGoal ends the scan first. For example, later goals [non-seek goal, DetachGoal]
	 * give true, while [ISeekGoal, DetachGoal] give false.
	 */
	protected ISeekCalc getIdleSeek(final KB kb, final OccAgent occ, final IdleParams idleParams) {
		boolean avoidAllDoors = false;
		if (occ.getOcc().requiresAssistance) {
			final BehaviorSim.BehaviorInProgress behavior = occ.getOcc().behaviorStack.peek();
			for (int m = behavior.goalIndex + 1; m < behavior.behavior.size(); m++) {
				final IGoal goal = behavior.behavior.get(m);
				if (goal instanceof DetachGoal) {
					avoidAllDoors = true;
					break;
				}
				if (goal instanceof ChangeBehaviorGoal) {
					for (BehaviorSim b : ((ChangeBehaviorGoal)goal).getAllTargetBehaviors()) {
						if (b.deepContainsAny(ISeekGoal.class)) {
							break;
						}
					}
				} else if (goal instanceof ISeekGoal) {
					break;
				}
			}
		}
		return getIdleSeek(kb, occ, idleParams, avoidAllDoors);
	}
	
	protected ISeekCalc getIdleSeek(final KB kb, final OccAgent occ, final IdleParams idleParams, final boolean avoidAllDoors) {
		// A room with a radius modifier of exactly zero and an occupant limit other than
		// Integer.MAX_VALUE selects WanderRoom over the whole collection. Otherwise the agent
		// seeks a path away from doors, avoiding other agents only when idleParams.avoidOthers is
		// set.
		final Predicate<ANode> wanderFilter = (r) -> r != null && r.getRadiusModifier() != null && r.getRadiusModifier() == 0d && r.getMaxOccupants() != Integer.MAX_VALUE;
		final ISeekCalc wander;
		if (rooms.stream().anyMatch(wanderFilter)) {
			wander = new WanderRoom(kb, occ, rooms, false);
		} else {
			final Predicate<OccAgent> occFilter = Predicates.always(idleParams.avoidOthers);
			wander = new SeekPathAwayFromDoors(kb, occ, occFilter, avoidAllDoors);
		}
		final IPathPlanner backupPlanner = new RoomGoal(rooms).getPathPlanner(kb, occ);
		if (occ.getOcc().occupantGroup == null) {
			return new WanderRoomSafe(wander, rooms, backupPlanner);
		} else {
			return new RegroupPlanner.RegroupPlannerWanderRoomSafe(occ, kb, wander, rooms, backupPlanner);
		}
	}

	@Override
	public Collection<ANode> getDestinationRooms() {
		return rooms;
	}
	
	@Override
	public boolean isUrgent(KB kb, OccAgent occ) {
		if (super.isUrgent(kb, occ)) {
			return true;
		}
		for (ANode node : rooms) {
			if (node.getElevatorLevel() != null) {
				return true;
			}
		}
		return false;
    }

	@Override
	public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
		return null;
	}
	
	/**
	 * Uses the agent's current node when it is one of the rooms, else the first room, so rooms
	 * must then be non-empty because next() on an empty collection throws. The point is the center
	 * of that room's first mesh triangle, or the agent's own location when the mesh is empty.
	 */
	protected Pair<ITpSource,Vector3d> getSfpeBackupPoint(KB kb, OccAgent occ) {
		final Supplier<ANode> getRoom = () -> rooms.contains(occ.getOcc().curNode) ? occ.getOcc().curNode : rooms.iterator().next();
		final ANode seekRoom = getRoom.get();
		final List<Tri> tris = seekRoom.getMesh();
		if (tris.isEmpty()) {
			return new Pair<>(occ.getLoc(), null);
		}
		final Tri tri = tris.get(0);
		return new Pair<>(new TriPoint(tri, tri.center), null);
	}

	@Override
	public boolean contains(KB kb, TriPoint p) {
		return rooms.contains(p.tri.node);
	}

}
