package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

/**
 * A plain point of a path.
 */
public class WaypointSeek implements IPathSeek, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_edgeFilter;
	/** the virtual door this point was planned through, or null */
	private final ANode d_virtualDoor;

	/**
	 * A point planned through no virtual door.
	 */
	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter) {
		this(pt, edgeFilter, null);
	}

	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter, ANode virtualDoor) {
		d_pt = pt;
		d_edgeFilter = edgeFilter;
		d_virtualDoor = virtualDoor;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	@Override
	public boolean isVirtual(ANode curNode) {
		// Virtual only while the current room is next to the virtual door; a null room, or a point
		// with no virtual door, is never virtual.
		return d_virtualDoor != null && curNode != null && d_virtualDoor.isAdjacent(curNode);
	}

	@Override
	public String toString() {
		return "Waypoint[" + d_pt + "]";
	}
}
