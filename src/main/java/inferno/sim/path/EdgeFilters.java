package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ITimeEstimate;
import inferno.sim.IFormationLeaderAgent;

import java.io.ObjectStreamException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

/**
 * Filters on mesh edges, telling which edges an agent may cross. Every filter is serializable and
 * compares by value, so that equal filters share cached path searches.
 */
public class EdgeFilters {

	private EdgeFilters() {}

	/**
	 * The filters returned from here compare by value, so equal filters share cached path
	 * searches.
	 */
	public static Predicate<WingedEdge> acceptAll() {
		return Predicates.alwaysTrue();
	}

	public static Predicate<WingedEdge> rejectAllExits() {
		return Reject.EXITS;
	}

	public static Predicate<WingedEdge> rejectAllDoors() {
		return Reject.DOORS;
	}

	public static Predicate<WingedEdge> rejectAllBoundaries() {
		return Reject.BOUNDARIES;
	}

	/** rejects doors that are closed now (physically, or by capacity) */
	public static Predicate<WingedEdge> rejectAllClosedDoors() {
		return Reject.CLOSED_DOORS;
	}

	/** rejects doors closed for ever */
	public static Predicate<WingedEdge> rejectPermanentlyClosedDoors() {
		return Reject.PERMANENTLY_CLOSED_DOORS;
	}

	/** applies the node filter to the door node of every door edge (exits included); other edges pass */
	public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doorFilter) {
		// When the node filter is known to pass every node, the shared accept-all filter is
		// returned. It then compares equal to every other accept-all filter and runs no per-edge
		// test.
		return Predicates.alwaysTrue(doorFilter) ? acceptAll() : new FilterDoors(doorFilter, false);
	}

	/** applies the node filter to the door node of exit edges only; other edges pass */
	public static Predicate<WingedEdge> filterExits(Predicate<ANode> exitFilter) {
		return Predicates.alwaysTrue(exitFilter) ? acceptAll() : new FilterDoors(exitFilter, true);
	}

	/** accepts every edge of the room (edges with the room on either side) */
	public static Predicate<WingedEdge> acceptRoomEdges(ANode room) {
		return new AcceptRoomEdges(room);
	}

	/**
	 * One-way doors (when they are obeyed), elevator doors and edges between blocking and open
	 * space are dangerous.
	 */
	public static boolean isDangerous(WingedEdge edge) {
		return isDangerous(edge, true);
	}

	/**
	 * Blocking edges and elevator doors are dangerous whatever the flag says; the flag only
	 * decides whether one-way doors count.
	 */
	private static boolean isDangerous(WingedEdge edge, boolean obeyOneway) {
		return (obeyOneway && edge.isOnewayDoor()) || edge.isElevatorDoor() || edge.isBlocking();
	}

	/**
	 * Dangerous edges must pass the given filter; every other edge passes.
	 */
	public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> dangerousFilter, boolean obeyOnewayDoors) {
		// As in filterDoors, a filter known to pass everything collapses to the shared accept-all
		// filter.
		return Predicates.alwaysTrue(dangerousFilter) ? acceptAll() : new FilterDangerous(dangerousFilter, obeyOnewayDoors);
	}

	public static Predicate<WingedEdge> rejectAllDangerous(boolean obeyOnewayDoors) {
		// Dangerous edges meet an always-false filter, so every dangerous edge is rejected and
		// every other edge passes.
		return new FilterDangerous(Predicates.alwaysFalse(), obeyOnewayDoors);
	}

	/**
	 * Elevator doors may only be used on the floors allowed for each elevator; other edges pass.
	 */
	public static Predicate<WingedEdge> restrictElevatorUseToFloor(Map<Elevator, Set<ANode>> allowedFloors) {
		return new RestrictElevatorFloors(allowedFloors);
	}

	/**
	 * Accepts the doors that a formation is partly across, so its members can follow.
	 */
	public static class AcceptPartiallyTraversedDoors extends APredicate<WingedEdge> {
		private static final long serialVersionUID = 1L;
		private final IFormationLeaderAgent d_leader;

		public AcceptPartiallyTraversedDoors(IFormationLeaderAgent leader) {
			d_leader = leader;
		}

		@Override
		public boolean test(WingedEdge edge) {
			// Unlike the door filters below, a non-door edge is rejected here, not passed.
			return edge.isDoor() && d_leader.isPartiallyInNodeFormation(edge.getDoorNode());
		}

		@Override
		public boolean equals(Object obj) {
			// The leader is compared by identity, in step with the identity hash, so two filters
			// are equal only for the very same leader object.
			return obj instanceof AcceptPartiallyTraversedDoors && ((AcceptPartiallyTraversedDoors) obj).d_leader == d_leader;
		}

		@Override
		public int hashCode() {
			return 0x5a3c11 ^ System.identityHashCode(d_leader);
		}
	}

	/** The filters that hold nothing: one instance of each, the same one again when deserialized. */
	private static class Reject extends APredicate<WingedEdge> {
		private static final long serialVersionUID = 1L;
		/**
		 * Each index is the constant's position in ALL, which readResolve relies on. A new
		 * constant must take the same position in both.
		 */
		static final Reject EXITS = new Reject(0), DOORS = new Reject(1), BOUNDARIES = new Reject(2),
				CLOSED_DOORS = new Reject(3), PERMANENTLY_CLOSED_DOORS = new Reject(4);
		private static final Reject[] ALL = { EXITS, DOORS, BOUNDARIES, CLOSED_DOORS, PERMANENTLY_CLOSED_DOORS };
		private final int d_ix;

		private Reject(int ix) {
			d_ix = ix;
		}

		@Override
		public boolean test(WingedEdge edge) {
			if (this == EXITS)
				return !edge.isExit();
			if (this == DOORS)
				return !edge.isDoor();
			if (this == BOUNDARIES)
				return !edge.isBoundary();
			// doors closed now (physically or by capacity), or closed for ever
			if (!edge.isDoor() || edge.data.node == null)
				return true;
			ANode door = edge.data.node;
			if (this == CLOSED_DOORS)
				return !door.isPhysicallyClosed();
			// Reached only by PERMANENTLY_CLOSED_DOORS: a door passes unless its next open time is
			// estimated as never.
			return door.getNextOpenTimeEst() != ITimeEstimate.FOREVER;
		}

		private Object readResolve() throws ObjectStreamException {
			// Hands back the shared constant, so the identity checks in test still work after
			// deserialization. A fresh copy would match none of them and fall through to the
			// permanently-closed test.
			return ALL[d_ix];
		}
	}

	private static class FilterDoors extends APredicate<WingedEdge> {
		private static final long serialVersionUID = 1L;
		private final Predicate<ANode> d_filter;
		private final boolean d_exitsOnly;

		FilterDoors(Predicate<ANode> filter, boolean exitsOnly) {
			d_filter = filter;
			d_exitsOnly = exitsOnly;
		}

		@Override
		public boolean test(WingedEdge edge) {
			// With exitsOnly only exits reach the node filter; otherwise every door does, exits
			// included.
			if (d_exitsOnly ? !edge.isExit() : !edge.isDoor())
				return true;
			return d_filter.test(edge.data.node);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FilterDoors && ((FilterDoors) obj).d_exitsOnly == d_exitsOnly && ((FilterDoors) obj).d_filter.equals(d_filter);
		}

		@Override
		public int hashCode() {
			return (d_exitsOnly ? 0x23a1 : 0x7f02) ^ d_filter.hashCode();
		}
	}

	private static class AcceptRoomEdges extends APredicate<WingedEdge> {
		private static final long serialVersionUID = 1L;
		private final ANode d_room;

		AcceptRoomEdges(ANode room) {
			d_room = room;
		}

		@Override
		public boolean test(WingedEdge edge) {
			// A null room accepts no edge.
			return d_room != null && edge.isAdjacent(d_room);
		}

		@Override
		public boolean equals(Object obj) {
			// The room is compared by identity, in step with the identity hash.
			return obj instanceof AcceptRoomEdges && ((AcceptRoomEdges) obj).d_room == d_room;
		}

		@Override
		public int hashCode() {
			return 0x4411aa ^ System.identityHashCode(d_room);
		}
	}

	private static class FilterDangerous extends APredicate<WingedEdge> {
		private static final long serialVersionUID = 1L;
		private final Predicate<WingedEdge> d_filter;
		private final boolean d_obeyOneway;

		FilterDangerous(Predicate<WingedEdge> filter, boolean obeyOneway) {
			d_filter = filter;
			d_obeyOneway = obeyOneway;
		}

		@Override
		public boolean test(WingedEdge edge) {
			// Only dangerous edges reach the inner filter; every other edge passes without calling
			// it.
			return !isDangerous(edge, d_obeyOneway) || d_filter.test(edge);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FilterDangerous && ((FilterDangerous) obj).d_obeyOneway == d_obeyOneway
					&& ((FilterDangerous) obj).d_filter.equals(d_filter);
		}

		@Override
		public int hashCode() {
			return (d_obeyOneway ? 0x1d2e : 0x3c4b) ^ d_filter.hashCode();
		}
	}

	private static class RestrictElevatorFloors extends APredicate<WingedEdge> {
		private static final long serialVersionUID = 1L;
		private final Map<Elevator, Set<ANode>> d_floors;

		RestrictElevatorFloors(Map<Elevator, Set<ANode>> floors) {
			d_floors = floors;
		}

		@Override
		public boolean test(WingedEdge edge) {
			if (!edge.isElevatorDoor())
				return true;
			ANode n1 = edge.getNode1(), n2 = edge.getNode2();
			// The side with an elevator level is taken as the car and the other side as the floor.
			// When both sides have a level, n1 is the car and n2 the floor.
			ANode levelNode = n1 != null && n1.getElevatorLevel() != null ? n1 : n2;
			ANode floor = levelNode == n1 ? n2 : n1;
			// An elevator door with a level on neither side is not restricted.
			if (levelNode == null || levelNode.getElevatorLevel() == null)
				return true;
			Set<ANode> allowed = d_floors.get(levelNode.getElevatorLevel().getElevator());
			// An elevator missing from the map may use every floor. Otherwise the floor node or
			// the door node itself must be in its set.
			return allowed == null || allowed.contains(floor) || allowed.contains(edge.data.node);
		}

		@Override
		public boolean equals(Object obj) {
			// The map is compared by value, so filters built from equal maps share cached
			// searches. Changing the map afterwards changes this filter's equality and hash.
			return obj instanceof RestrictElevatorFloors && Objects.equals(((RestrictElevatorFloors) obj).d_floors, d_floors);
		}

		@Override
		public int hashCode() {
			return 0x6e11 ^ d_floors.hashCode();
		}
	}
}
