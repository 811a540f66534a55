/*
 * Builds Tri predicates for path search: rejecting stair triangles, rejecting triangles whose
 * terrain blocks movement, and lifting a node predicate to triangles through each triangle's node.
 * Factories shortcut constant inputs to Predicates.alwaysTrue(), Predicates.alwaysFalse() or the
 * shared singleton instead of building a wrapper.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class TriFilters {

	public static Predicate<Tri> rejectStairs() {
		return RejectStairs.INSTANCE;
	}

	public static Predicate<Tri> rejectClosed() {
		return RejectClosed.INSTANCE;
	}

	public static Predicate<Tri> rejectClosed(Predicate<ANode> roomFilter) {

		if (Predicates.alwaysTrue(roomFilter)) {
			return rejectClosed();
		} else if (Predicates.alwaysFalse(roomFilter)) {
			// A room filter that rejects everything makes the combination reject everything, so
			// the closed-terrain check is dropped.
			return Predicates.alwaysFalse();
		}

		// A triangle passes only when its node passes roomFilter and its terrain is not closed.
		return Predicates.and(filterNodes(roomFilter), rejectClosed());
	}

	public static Predicate<Tri> filterNodes(Predicate<ANode> nodeFilter) {

		if (Predicates.alwaysTrue(nodeFilter)) {
			return Predicates.alwaysTrue();
		} else if (Predicates.alwaysFalse(nodeFilter)) {
			return Predicates.alwaysFalse();
		}

		return new NodeToTriFilter(nodeFilter);
	}

	// Reject Stairs
	private static class RejectStairs extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		public static RejectStairs INSTANCE = new RejectStairs();

		@Override
		public boolean test(Tri t) {
			// A triangle counts as stairs when its node carries stair data.
			return t.node.stairData == null;
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	// Reject triangles whose terrain blocks movement
	private static class RejectClosed extends APredicate<Tri> {
		static final long serialVersionUID = 1L;
		public static RejectClosed INSTANCE = new RejectClosed();

		@Override
		public boolean test(Tri t) {
			// A triangle with no terrain is always open; otherwise its speed modifier decides,
			// queried with false.
			return t.terrain == null || t.getSpeedModifier().allowsMovement(false);
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static class NodeToTriFilter extends APredicate<Tri> {

		static final long serialVersionUID = 1L;

		private final Predicate<ANode> nodeFilter;

		public NodeToTriFilter(Predicate<ANode> nodeFilter) {
			this.nodeFilter = nodeFilter;
		}

		@Override
		public boolean test(Tri t) {
			return nodeFilter.test(t.node);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeToTriFilter && ((NodeToTriFilter) obj).nodeFilter.equals(nodeFilter);
		}

		@Override
		public int hashCode() {
			// Hash and equals both depend only on nodeFilter, so wrappers of equal node filters
			// are interchangeable.
			return 0x62ffe34 ^ nodeFilter.hashCode();
		}
	}
}
