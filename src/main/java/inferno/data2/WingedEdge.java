package inferno.data2;

import inferno.geom.PreciseGeom;
import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Describes a winged edge: one of the flaps contain a triangle on the positive side (left
 * side) and the other contains a tri on the negative side (right side). So t1 is the
 * triangle on the left side and t2 is the triangle on the right side.
 *
 */
public class WingedEdge implements Serializable, IIdentifiable {
	static final long serialVersionUID = 1;

	public final int id;
	public final EdgeData data;
	/**
	 * The positive side edge; the negative side edge is implied.
	 */
	public final Edge base;
	/** triangle on l side of the edge (line n1,n2) */
	public final Tri t1;
	/** triangle on r side of the edge (line n1,n2) */
	public final Tri t2;

	public WingedEdge(int id, EdgeData data, Edge base, Tri t1, Tri t2) {
		this.id = id;
		this.data = data;
		this.base = base;
		this.t1 = t1;
		this.t2 = t2;
	}

	public Point3d p1() {
		return base.n1.p;
	}

	public Vertex v1() {
		return base.n1;
	}

	public Point3d p2() {
		return base.n2.p;
	}

	public Vertex v2() {
		return base.n2;
	}

	public Vector3d getDirN() {
		return Util3D.vectorN(p1(), p2());
	}

	@Override
	public int getId() {
		return id;
	}

	public Tri triForPt(Point3d p) {
		// A point exactly on the edge line (side 0) resolves to t1, the left triangle.
		return whichSide(p, 0) >= 0 ? t1 : t2;
	}

	/**
	 * Returns a value indicating which side of this winged edge the point lies on.
	 * Positive <code>[0, +&infin;]</code> values indicate the point lies on the
	 * positive side (left side) of this edge, and vice versa for negative
	 * <code>[-&infin;, 0]</code>. The value is the cross product of the vector from
	 * a to b (this flap edge) with the vector from a to the input point, and is
	 * therefore proportional to the distance from the line a-b.
	 * 
	 * @param p a point in 2D
	 * @return the distance from the point to this flap line, in winding direction
	 */
	public double whichSide(Point3d p, double thresh) {
		// A zero threshold takes the exact orientation predicate, so the sign is never flipped by
		// roundoff; any other threshold uses the plain cross product and snaps values within the
		// threshold to 0.
		if (thresh == 0) {
			return PreciseGeom.orient2d(base.n1.p.x, base.n1.p.y, base.n2.p.x, base.n2.p.y, p.x, p.y);
		}

		// Only x and y are used, so the test works in the plan view and ignores z.
		double cross = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y, p.x - base.n1.p.x,
				p.y - base.n1.p.y);
		return theUtil.eq0(cross, thresh) ? 0 : cross;
	}

	/**
	 * Returns a value indicating which side of this winged edge the vector lies on.
	 * the dir vector is treated as a vector from the edge's first point.
	 * {@link #whichSide(Point3d, double)} for more details.
	 * 
	 * @param dir a direction in 2D
	 * @return the distance from the point to this flap line, in winding direction
	 */
	public double whichSide(Vector3d dir, double thresh) {
		// The vector is taken as starting at n1, so only its direction matters; its length scales
		// the result.
		double cross = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y, dir.x, dir.y);
		return theUtil.eq0(cross, thresh) ? 0 : cross;
	}

	public Tri getTri(double side) {
		// A side of exactly 0 picks t1, matching triForPt.
		return side >= 0 ? t1 : t2;
	}

	public Tri getTri(ANode node) {
		// If both sides belong to one node, the node cannot tell the sides apart, and the answer
		// would always be t1.
		assert !isInternal();

		ANode node1 = getNode1();
		return node == node1 ? t1 : t2;
	}

	public Point3d get(double a) {
		return base.get(a);
	}

	public boolean isBoundary() {
		// Type codes are compared directly: 4 marks a boundary edge and 3 an exit edge.
		return data.type == 4;
	}

	public boolean isExit() {
		return data.type == 3;
	}

	public boolean isDoor() {
		return data.isDoor();
	}

	public boolean isOnewayDoor() {
		return isDoor() && data.node.getOnewayDir() != null;
	}

	/**
	 * Returns true if both of the {@link Tri}s on either side of this edge are from the
	 * same room
	 * 
	 * @return if this edge connects a single room to itself
	 */
	public boolean isInternal() {
		return getNode1() == getNode2();
	}

	public boolean isElevatorDoor() {
		if (!isDoor()) {
			return false;
		}

		// Only door edges are checked, because getDoorQueue asserts that the edge is a door.
		return getDoorQueue().isElevatorDoor();
	}

	public boolean isAdjacent(ANode room) {
		return getNode1() == room || getNode2() == room;
	}

	public boolean isAdjacent(Tri tri) {
		return t1 == tri || t2 == tri;
	}

	/**
	 * @return the node of the triangle on the left side. May return null, which implies
	 *         that this edge is on the edge of the tri mesh graph
	 * @see #getNode2()
	 */
	public ANode getNode1() {
		return t1 == null ? null : t1.node;
	}

	/**
	 * @return the node of the triangle on the right side. May return null, which implies
	 *         that this edge is on the edge of the tri mesh graph
	 * @see #getNode1()
	 */
	public ANode getNode2() {
		return t2 == null ? null : t2.node;
	}

	/**
	 * Gets the {@link Tri} of the edge leading towards the specified {@code dir}
	 * 
	 * @param dir the direction to get the node/triangle for
	 * @return the dest triangle
	 * @see #getSrcTri(DoorDir)
	 */
	public Tri getDestTri(DoorDir dir) {
		// A door between two distinct rooms takes its destination from the door queue. Other edges
		// map POSITIVE to t1 and NEGATIVE to t2.
		if (isDoor() && !data.node.isInternalDoor()) {
			ANode node = data.node.doorQueue.dest(dir);
			// If the queue's destination is neither node, the result falls through to t2.
			return node == getNode1() ? t1 : t2;
		} else {
			return dir == DoorDir.POSITIVE ? t1 : t2;
		}
	}

	/**
	 * Gets the {@link Tri} of the edge leading from the specified {@code dir}
	 * 
	 * @param dir the direction to get the node/triangle for
	 * @return the source triangle
	 * @see #getDestTri(DoorDir)
	 */
	public Tri getSrcTri(DoorDir dir) {
		// The source is whichever triangle is not the destination. If both flaps are the same
		// triangle, that triangle is returned.
		return getAdjTri(getDestTri(dir));
	}

	/**
	 * Gets the {@link ANode} of the edge leading towards the specified {@code dir}
	 * 
	 * @param dir the direction to get the node/triangle for
	 * @return the {@link ANode} containing the destination direction
	 * @see #getDestTri(DoorDir)
	 */
	public ANode getDestNode(DoorDir dir) {
		Tri tri = getDestTri(dir);
		return tri != null ? tri.node : null;
	}

	/**
	 * Gets the {@link ANode} adjacent to the specified {@code node} over this edge
	 * 
	 * @param node the node on one side of this edge
	 * @return the {@link ANode} on the other side of this edge
	 */
	public ANode getAdjNode(ANode node) {
		ANode node1 = getNode1();
		// A node that is on neither side gives node1, so callers must pass an adjacent node.
		return node1 == node ? getNode2() : node1;
	}

	/**
	 * Gets the {@link ANode} of the edge leading from the specified {@code dir}
	 * 
	 * @param dir the direction to get the node/triangle for
	 * @return the {@link ANode} containing the source direction
	 * @see #getSrcTri(DoorDir)
	 */
	public ANode getSrcNode(DoorDir dir) {
		Tri tri = getSrcTri(dir);
		return tri != null ? tri.node : null;
	}

	/**
	 * For this edge, gets the enum direction that leads towards the {@code destTri}.
	 * <p>
	 * For doors, this will use {@link DoorDir#get(ANode, Tri)}.
	 * 
	 * @param destTri the {@link Tri} being led to
	 */
	public DoorDir getDir(Tri destTri) {
		if (isDoor()) {
			// A door leaves the direction to DoorDir.get on the door node, so it can differ from
			// the plain t1/t2 mapping.
			return DoorDir.get(data.node, destTri);
		}
		return destTri == t1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}

	/**
	 * For this edge, gets the exit enum direction that leads towards the
	 * {@code destTri}.
	 * <p>
	 * This should be preferred over {@link #getDir(Tri)} when it is known we're going
	 * somewhere outside.
	 * 
	 * @param destTri the {@link Tri} being led to
	 */
	public DoorDir getExitDir(Tri destTri) {
		if (isExit()) {
			return DoorDir.getExitDir(data.node);
		}
		return getDir(destTri);
	}

	/**
	 * For this exit edge, gets the exit enum direction.
	 * 
	 * @return the exit dir for this edge
	 */
	public DoorDir getExitDir() {
		assert isExit();
		return DoorDir.getExitDir(data.node);
	}

	/**
	 * For this edge, gets the enum direction that leads towards the {@code destNode}.
	 * <p>
	 * The edge must not be internal.
	 * 
	 * @param destNode the {@link ANode} being led to
	 * @return the dir for this edge
	 */
	public DoorDir getDir(ANode destNode) {
		// On an internal edge both nodes are equal, so destNode could not choose a side.
		assert (getNode1() != getNode2());
		return destNode == getNode1() ? getDir(t1) : getDir(t2);
	}

	/**
	 * For this edge, gets the enum direction for the specific {@code v}.
	 * <p>
	 * <b>Warning:</b> calling this method should be avoided when possible as it
	 * requires calculations that may be off due to roundoff error.
	 * 
	 * @param v the direction vector
	 * @return the dir for this edge, or null if {@code v} is parallel to the edge
	 * @see #getDir(Tri)
	 * @see #getDir(ANode)
	 */
	public DoorDir getDir(Vector3d v) {
		// the z of the cross product tells which side v points to
		Vector3d eDir = Util3D.vectorN(base.n1.p, base.n2.p);
		// The z of the cross product is positive when v turns left of the edge, which is the t1
		// side. For example, an edge along +x with v along +y gives z = +1.
		eDir.cross(eDir, v);

		// v is parallel to the edge
		if (theUtil.eq0(eDir.z, 1e-12)) {
			return null;
		}

		// positive side is t1
		Tri t = eDir.z > 0 ? t1 : t2;

		return getDir(t);
	}

	public DoorQueue getDoorQueue() {
		assert isDoor();
		return data.node.doorQueue;
	}

	public ANode getDoorNode() {
		return data.node;
	}

	public Tri getAdjTri(Tri t) {
		return t == t1 ? t2 : t1;
	}

	public Tri[] getAdjTris() {
		// t1 and t2 can be the same triangle; it is then listed once. A null side is dropped, and
		// an edge with no triangles gives an empty array.
		if (t1 != null && t2 != null && t1 != t2) {
			return new Tri[] { t1, t2 };
		}
		if (t1 != null) {
			return new Tri[] { t1 };
		}
		if (t2 != null) {
			return new Tri[] { t2 };
		}
		return new Tri[0];
	}

	/**
	 * This can be a fairly expensive method, requires several math operations. Should
	 * only be used for validation purposes.
	 * 
	 * @return if the wedge is valid, in that it has a flap facing toward each tri
	 */
	public boolean isValid() {
		if (t1 != null) {
			// Each triangle's center must lie on its own side of the edge, as seen from the edge
			// midpoint.
			Vector3d v = Util3D.vector(base.midpoint(), t1.center);
			double side = whichSide(v, 1e-9);
			if (getTri(side) != t1) {
				return false;
			}
		}

		if (t2 != null) {
			Vector3d v = Util3D.vector(base.midpoint(), t2.center);
			double side = whichSide(v, 1e-9);
			if (getTri(side) != t2) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)",
				data.node != null ? data.node.name : null,
				base.n1.p.toString(),
				base.n2.p.toString(),
				data.type,
				t1 != null ? t1.id : -1,
				t2 != null ? t2.id : -1);
	}

	public boolean isTransportDoor() {
		return data.node != null && data.node.isTransportDoor();
	}

	public boolean isDangerous() {
		// This covers a one-way door, an elevator door, or a boundary between blocking and
		// non-blocking space.
		return isOnewayDoor() || isElevatorDoor() || isBlocking();
	}

	private static boolean isBlocking(Tri tri) {
		return tri != null && tri.isBlocking();
	}

	/**
	 * @return if exactly one of the sides of this wedge is a blocking tri
	 *
	 * @see Tri#isBlocking()
	 */
	public boolean isBlocking() {
		// This is XOR: the edge blocks only when it separates blocking from non-blocking space. If
		// both sides block, see isInBlockingRegion.
		return isBlocking(t1) != isBlocking(t2);
	}

	public boolean isInBlockingRegion() {
		return isBlocking(t1) && isBlocking(t2);
	}

	public Optional<DoorDir> getSafeDir() {
		// The checks run in priority order: a one-way direction, then the elevator exit room, then
		// away from blocking space. If none applies, the result is empty.
		if (isOnewayDoor()) {
			return Optional.of(data.node.getOnewayDir());
		} else if (isElevatorDoor()) {
			ANode exitRoom = data.node.getElevatorExitRoom();
			return Optional.of(getDir(exitRoom));
		}

		return Optional.ofNullable(getExitBlockingDir());
	}

	public DoorDir getExitBlockingDir() {
		boolean blocking1 = isBlocking(t1);
		boolean blocking2 = isBlocking(t2);

		if (blocking1 != blocking2) {
			// The safe direction leads into the non-blocking triangle.
			return blocking1 ? getDir(t2) : getDir(t1);
		}

		return null;
	}
}
