/*
 * Builds ANode predicates for path search that accept or reject nodes by their elevator level or
 * elevator-door status, optionally narrowed by a predicate on the Elevator itself. The factory
 * methods return shared singletons for the unparameterized cases and whenever
 * Predicates.alwaysTrue reports the elevator predicate accepts everything. The parameterized
 * filters instead compare equal through the wrapped elevator predicate. Each singleton resolves
 * back to its INSTANCE on deserialization, so identity comparisons still hold after a serialize
 * round trip.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.elevator.Elevator;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class NodeFilters extends Predicates {

	// --- RejectElevators ---

	public static Predicate<ANode> rejectElevators() {
		// Shared instance; it accepts exactly the nodes whose getElevatorLevel() is null.
		return RejectElevators.INSTANCE;
	}

	public static Predicate<ANode> rejectElevators(Predicate<Elevator> elevators) {
		// Built by negating the accepting filter, so a node that is not an elevator level at all
		// is accepted here, not rejected.
		return acceptElevators(elevators).negate();
	}

	private static class RejectElevators extends APredicate<ANode> {
		static final long serialVersionUID = 1L;
		public static RejectElevators INSTANCE = new RejectElevators();

		@Override
		public boolean test(ANode t) {
			return t.getElevatorLevel() == null;
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	public static Predicate<ANode> acceptElevators() {
		return AcceptAllElevators.INSTANCE;
	}

	public static Predicate<ANode> acceptElevators(Predicate<Elevator> elevators) {

		// An elevator filter known to accept everything adds nothing, so callers get the shared
		// all-elevators singleton rather than a wrapper that would test the same.
		if (Predicates.alwaysTrue(elevators)) {
			return acceptElevators();
		}

		return new AcceptElevators(elevators);
	}

	/*
	 * ACCEPT ALL ELEVATORS
	 */

	private static class AcceptAllElevators extends APredicate<ANode> {
		static final long serialVersionUID = 1L;
		public static AcceptAllElevators INSTANCE = new AcceptAllElevators();

		@Override
		public boolean test(ANode t) {
			return t.getElevatorLevel() != null;
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	/*
	 * ACCEPT ELEVATORS FILTER
	 */

	private static class AcceptElevators extends APredicate<ANode> {

		private static final long serialVersionUID = 1L;
		/**
		 * The wrapped elevator test; it is the only input to equals and hashCode, so two instances
		 * with equal elevator predicates are interchangeable.
		 */
		public final Predicate<Elevator> elevators;

		public AcceptElevators(Predicate<Elevator> elevators) {
			this.elevators = elevators;
		}

		@Override
		public int hashCode() {
			return 0xaf9832 ^ elevators.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null || !(this.getClass().equals(obj.getClass()))) {
				return false;
			}
			AcceptElevators ae = (AcceptElevators) obj;
			return ae.elevators.equals(this.elevators);
		}

		@Override
		public boolean test(ANode t) {
			// A node with no elevator level is rejected before the elevator predicate runs, which
			// also keeps getElevator() from being called on a null level.
			return t.getElevatorLevel() != null && elevators.test(t.getElevatorLevel().getElevator());
		}
	}

	// --- AcceptElevatorDoors ---

	public static Predicate<ANode> acceptElevatorDoors(Predicate<Elevator> elevators) {

		// The same shortcut as acceptElevators: an all-accepting elevator filter yields the shared
		// door singleton.
		if (Predicates.alwaysTrue(elevators)) {
			return acceptElevatorDoors();
		}

		return new AcceptElevatorDoors(elevators);
	}

	public static Predicate<ANode> acceptElevatorDoors() {
		return AcceptAllElevatorDoors.INSTANCE;
	}

	/*
	 * ACCEPT ALL ELEVATORS DOORS
	 */

	private static class AcceptAllElevatorDoors extends APredicate<ANode> {

		private static final long serialVersionUID = 1L;
		private static final AcceptAllElevatorDoors INSTANCE = new AcceptAllElevatorDoors();

		@Override
		public boolean test(ANode t) {
			// Accepts every elevator door whether or not it has a connected level, unlike
			// AcceptElevatorDoors, which rejects a door whose connected level is absent.
			return t.isElevatorDoor();
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	/*
	 * ACCEPT ELEVATORS DOORS FILTER
	 */

	private static class AcceptElevatorDoors extends APredicate<ANode> {

		private static final long serialVersionUID = 1L;
		public final Predicate<Elevator> elevators;

		public AcceptElevatorDoors(Predicate<Elevator> elevators) {
			this.elevators = elevators;
		}

		@Override
		public int hashCode() {
			// The same constant as AcceptElevators; the two never compare equal because equals
			// checks the exact class, so a shared hash only costs collisions.
			return 0xaf9832 ^ elevators.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null || !(this.getClass().equals(obj.getClass()))) {
				return false;
			}
			AcceptElevatorDoors ae = (AcceptElevatorDoors) obj;
			return ae.elevators.equals(this.elevators);
		}

		@Override
		public boolean test(ANode t) {
			// The door must also report a connected elevator level; an empty
			// getConnectedElevatorLevel() falls to orElse(false) and rejects the node without
			// calling the elevator predicate.
			return t.isElevatorDoor() && t.getConnectedElevatorLevel().map(l -> elevators.test(l.getElevator())).orElse(false);
		}
	}
}
