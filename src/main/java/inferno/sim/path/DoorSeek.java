package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * The last point of a path that ends by crossing a door: a point on the door edge, inside the
 * triangle on the far side, with the traversable segment of the door it belongs to.
 */
public class DoorSeek implements IPathSeek, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public final ANode door;
	public final Mesh.DoorSegmentEndpoint[] segment;
	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_edgeFilter;
	private final boolean d_isVirtual;
	private final DoorDir d_dir;

	public DoorSeek(ANode door, Mesh.DoorSegmentEndpoint[] segment, TriPoint pt, Predicate<WingedEdge> edgeFilter, boolean isVirtual) {
		this.door = door;
		this.segment = segment;
		d_pt = pt;
		d_edgeFilter = edgeFilter;
		d_isVirtual = isVirtual;
		WingedEdge edge = pt.getEdge();
		// The crossing direction is fixed here; without an edge or triangle it stays null and
		// there is no target door.
		d_dir = edge != null && pt.tri != null ? edge.getExitDir(pt.tri) : null;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	@Override
	public Pair<ANode, DoorDir> getTargetDoor() {
		return d_dir == null ? null : new Pair<>(door, d_dir);
	}

	/**
	 * Across the door edge, into the triangle on the far side.
	 */
	@Override
	public Vector3d getPredictDir() {
		WingedEdge edge = d_pt.getEdge();
		if (edge == null || d_pt.tri == null)
			return null;
		Vector3d along = new Vector3d();
		along.sub(edge.base.n2.p, edge.base.n1.p);
		// Perpendicular to the door edge in the horizontal plane; z is ignored.
		Vector3d dir = new Vector3d(-along.y, along.x, 0);
		// A zero-length edge gives no direction.
		if (dir.lengthSquared() == 0)
			return null;
		dir.normalize();
		Vector3d toTri = new Vector3d();
		toTri.sub(d_pt.tri.getCenter(), d_pt.p);
		// Flipped when it points away from the far triangle's centre.
		if (dir.x * toTri.x + dir.y * toTri.y < 0)
			dir.negate();
		return dir;
	}

	@Override
	public boolean isVirtual(ANode curNode) {
		// Virtual only while the agent stands in a node next to the door.
		return d_isVirtual && curNode != null && door.isAdjacent(curNode);
	}

	@Override
	public String toString() {
		return "DoorSeek[" + door + " " + d_pt + "]";
	}
}
