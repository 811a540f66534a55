/*
 * Builds PathChange predicates that a path search applies to each step of a path, judging the step
 * by its type (PATH_BEGIN, TRI_ENTER, EDGE_ENTER), the triangle entered and the edge crossed.
 * Factories adapt triangle and edge predicates to path steps and return Predicates.alwaysTrue()
 * instead of a wrapper when the wrapped filter already accepts everything. Other filters enforce
 * one-way doors and exit-blocking edges, accept crossings of a given door in a given direction, or
 * pick out steps into a given triangle or node. Stateless filters are singletons kept across
 * deserialization; the rest define equals and hashCode from their fields.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class PathFilters {

	public static Predicate<PathChange> rejectInvalidOnewayCrossings() {
		return RejectOnewayDoors.INSTANCE;
	}

	public static Predicate<PathChange> rejectBlockedTriCrossings() {
		return RejectBlockingEdges.INSTANCE;
	}

	public static Predicate<PathChange> filterTriangles(boolean enableEscape, Predicate<Tri> triFilter) {

		if (Predicates.alwaysTrue(triFilter)) {
			return Predicates.alwaysTrue();
		}

		// With escape enabled, a step fails only when it moves from an accepted triangle into a
		// rejected one; without it, every entered triangle must pass.
		return enableEscape ? new EscapeFilter(triFilter) : new TriToPathFilter(triFilter);
	}

	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter) {
		return Predicates.alwaysTrue(edgeFilter) ? Predicates.alwaysTrue() : new EdgeToPathFilter(edgeFilter);
	}

	public static Predicate<PathChange> acceptDoorDir(WingedEdge door, DoorDir dir) {
		return new AcceptDoorEdgeDir(door, dir);
	}

	public static Predicate<PathChange> acceptDoorDir(ANode door, DoorDir dir) {
		return new AcceptDoorDir(door, dir);
	}

	public static Predicate<PathChange> acceptNodeCorrections(ANode curNode) {
		return new NodeCorrectionFilter(curNode);
	}

	public static Predicate<PathChange> acceptTriCorrections(Tri curTri) {
		return new TriCorrectionFilter(curTri);
	}

	public static Predicate<PathChange> escapeElevator() {
		return EscapeElevator.INSTANCE;
	}

	/*
	 * PRIVATE PREDICATE CLASSES
	 */

	private static class NodeCorrectionFilter extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;
		public final ANode node;

		public NodeCorrectionFilter(ANode node) {
			this.node = node;
		}

		@Override
		public boolean test(PathChange o) {
			// Accepts only steps that carry both a triangle and an edge, where the edge joins two
			// different nodes and the entered triangle's node is the given node, compared by
			// identity.
			return o.tri != null && o.edge != null && o.edge.getNode1() != o.edge.getNode2() && o.tri.node == node;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeCorrectionFilter && ((NodeCorrectionFilter) obj).node.equals(node);
		}

		@Override
		public int hashCode() {
			return 0x34987fad ^ node.hashCode();
		}
	}

	private static class TriCorrectionFilter extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;
		public final Tri tri;

		public TriCorrectionFilter(Tri tri) {
			this.tri = tri;
		}

		@Override
		public boolean test(PathChange o) {
			return o.tri != null && o.tri == tri;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof TriCorrectionFilter && ((TriCorrectionFilter) obj).tri.equals(tri);
		}

		@Override
		public int hashCode() {
			return 0x1fd83f3e ^ tri.hashCode();
		}
	}

	private static class EscapeFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;
		private final Predicate<Tri> triFilter;

		public EscapeFilter(Predicate<Tri> triFilter) {
			this.triFilter = triFilter;
		}

		@Override
		public boolean test(PathChange o) {

			if (o.getType() != PathChange.Type.TRI_ENTER) {
				return true; // Allow other enter types (like path begin)
			}

			// Only check triangle crossings (not path start)
			Tri prevTri = o.edge.getAdjTri(o.tri);
			// prevTri is the triangle on the far side of the crossed edge. The step passes when
			// there is none, when prevTri was already rejected, or when the new triangle is
			// accepted; for example accepted to rejected fails, while rejected to rejected passes,
			// so movement among rejected triangles stays possible.
			return prevTri == null || !triFilter.test(prevTri) || triFilter.test(o.tri);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof EscapeFilter && ((EscapeFilter) obj).triFilter.equals(triFilter);
		}

		@Override
		public int hashCode() {
			return 0x12fe234a ^ triFilter.hashCode();
		}
	}

	private static class TriToPathFilter extends APredicate<PathChange> {
		static final long serialVersionUID = 1L;

		private final Predicate<Tri> triFilter;

		public TriToPathFilter(Predicate<Tri> triFilter) {
			this.triFilter = triFilter;
		}

		@Override
		public boolean test(PathChange o) {
			// EDGE_ENTER steps pass untouched; every other step, PATH_BEGIN included, must have
			// its triangle accepted.
			return o.getType() == PathChange.Type.EDGE_ENTER || triFilter.test(o.tri);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof TriToPathFilter && ((TriToPathFilter) obj).triFilter.equals(triFilter);
		}

		@Override
		public int hashCode() {
			return 0x269238fe ^ triFilter.hashCode();
		}
	}

	private static class EdgeToPathFilter extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;

		private final Predicate<WingedEdge> edgeFilter;

		public EdgeToPathFilter(Predicate<WingedEdge> edgeFilter) {
			this.edgeFilter = edgeFilter;
		}

		@Override
		public boolean test(PathChange o) {
			// PATH_BEGIN steps pass without consulting edgeFilter; every other step tests o.edge.
			return o.getType() == PathChange.Type.PATH_BEGIN || edgeFilter.test(o.edge);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof EdgeToPathFilter && ((EdgeToPathFilter) obj).edgeFilter.equals(edgeFilter);
		}

		@Override
		public int hashCode() {
			return 0x234f32fe ^ edgeFilter.hashCode();
		}
	}

	private static class RejectOnewayDoors extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;

		public static final RejectOnewayDoors INSTANCE = new RejectOnewayDoors();

		@Override
		public boolean test(PathChange o) {
			// Only a triangle entry across a door with a one-way direction can fail: it is
			// rejected when the entered triangle is the one getSrcTri returns for that direction.
			// The short-circuit order means edge.data.node is read only for door edges.
			return o.getType() != PathChange.Type.TRI_ENTER || !o.edge.isDoor() || o.edge.data.node.getOnewayDir() == null || o.tri != o.edge.getSrcTri(o.edge.data.node.getOnewayDir());
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static class RejectBlockingEdges extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;

		public static final RejectBlockingEdges INSTANCE = new RejectBlockingEdges();

		@Override
		public boolean test(PathChange o) {

			DoorDir pathDir = o.getDir();

			// Steps for which getDir() yields no direction always pass.
			if (pathDir == null) {
				return true;
			}

			DoorDir safeDir = o.edge.getExitBlockingDir();
			// An edge with no exit-blocking direction allows both ways; otherwise only a step in
			// that exact direction passes.
			return safeDir == null || pathDir == safeDir;
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static class AcceptDoorEdgeDir extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;

		public final WingedEdge doorEdge;
		public final DoorDir acceptDir;

		public AcceptDoorEdgeDir(WingedEdge doorEdge, DoorDir acceptDir) {
			this.doorEdge = doorEdge;
			this.acceptDir = acceptDir;
		}

		@Override
		public boolean equals(Object obj) {
			// The door edge and direction are compared by reference, so filters built on equal but
			// distinct edge objects are not equal.
			return obj == this || obj instanceof AcceptDoorEdgeDir && ((AcceptDoorEdgeDir) obj).doorEdge == doorEdge && ((AcceptDoorEdgeDir) obj).acceptDir == acceptDir;
		}

		@Override
		public int hashCode() {
			// Because + binds tighter than ^, the constant is XORed with the sum of both field
			// hashes.
			return 0x92349fe ^ doorEdge.hashCode() + acceptDir.hashCode();
		}

		@Override
		public boolean test(PathChange o) {
			// The type is checked first, so getDoorDir's TRI_ENTER assertion holds whenever it is
			// reached.
			return o.getType() == PathChange.Type.TRI_ENTER && doorEdge == o.edge && getDoorDir(o) == acceptDir;
		}
	}

	private static class AcceptDoorDir extends APredicate<PathChange> {

		static final long serialVersionUID = 1L;

		public final ANode door;
		public final DoorDir acceptDir;

		public AcceptDoorDir(ANode door, DoorDir acceptDir) {
			this.door = door;
			this.acceptDir = acceptDir;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof AcceptDoorDir && ((AcceptDoorDir) obj).door == door && ((AcceptDoorDir) obj).acceptDir == acceptDir;
		}

		@Override
		public int hashCode() {
			return 0x92349fe ^ door.hashCode() + acceptDir.hashCode();
		}

		@Override
		public boolean test(PathChange o) {
			// Matches any crossed edge whose getDoorNode() is this exact node object, in the
			// accepted direction.
			return o.getType() == PathChange.Type.TRI_ENTER && door == o.edge.getDoorNode() && getDoorDir(o) == acceptDir;
		}
	}

	private static DoorDir getDoorDir(PathChange o) {
		assert o.getType() == PathChange.Type.TRI_ENTER;
		// The direction is the edge's exit direction taken relative to the triangle being entered.
		return o.edge.getExitDir(o.tri);
	}

	/*
	 * ESCAPE ELEVATORS
	 */

	private static class EscapeElevator extends APredicate<PathChange> {

		private static final long serialVersionUID = 1L;

		private static final EscapeElevator INSTANCE = new EscapeElevator();

		@Override
		public boolean test(PathChange t) {
			// Accepts a step into a triangle across an elevator door when the entered triangle's
			// node has no elevator level, i.e. stepping off the elevator side of that door.
			return t.getType() == PathChange.Type.TRI_ENTER && t.edge.isElevatorDoor() && t.tri.node.getElevatorLevel() == null;
		}

		// Keep the singleton after deserialization
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
}
