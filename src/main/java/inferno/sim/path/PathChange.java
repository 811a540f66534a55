package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

/**
 * One step of a path being searched: the triangle entered (null when the step lands on the edge
 * itself), the edge crossed (null at the start of a path) and the search history up to the step
 * (a step given without one, such as the first step of a search, has visited no room).
 * Search code reuses one instance through {@link #set}, so filters must not keep it.
 */
public class PathChange {

	public enum Type {
		/** the start of a path: a triangle but no crossed edge */
		PATH_BEGIN,
		/** crossing an edge into a triangle */
		TRI_ENTER,
		/** landing on an edge (an exit, or a goal edge) without entering a triangle */
		EDGE_ENTER
	}

	public Tri tri;
	public WingedEdge edge;
	public IPathHistory history;

	/**
	 * Shared by every step given without a history; it reports every room as not visited.
	 */
	private static final IPathHistory NO_ROOM_VISITED = room -> false;

	public PathChange() {
	}

	public PathChange(Tri tri, WingedEdge edge) {
		this(tri, edge, NO_ROOM_VISITED);
	}

	public PathChange(Tri tri, WingedEdge edge, IPathHistory history) {
		set(tri, edge, history);
	}

	public PathChange set(Tri tri, WingedEdge edge) {
		return set(tri, edge, NO_ROOM_VISITED);
	}

	public PathChange set(Tri tri, WingedEdge edge, IPathHistory history) {
		this.tri = tri;
		this.edge = edge;
		this.history = history;
		return this;
	}

	/**
	 * Without an edge the step is PATH_BEGIN even when a triangle is set.
	 */
	public Type getType() {
		if (edge == null)
			return Type.PATH_BEGIN;
		return tri == null ? Type.EDGE_ENTER : Type.TRI_ENTER;
	}

	/**
	 * The direction the crossed edge is travelled in, or null when no triangle is entered.
	 */
	public DoorDir getDir() {
		// PATH_BEGIN also gives null, since it has no edge to orient.
		return getType() == Type.TRI_ENTER ? edge.getExitDir(tri) : null;
	}

	@Override
	public String toString() {
		return "PathChange[" + getType() + " tri=" + tri + " edge=" + edge + "]";
	}
}
