package inferno.data2;

import inferno.sim.DoorQueue;

import javax.vecmath.Vector3d;

/***
 * 
 * Direction for traversing a door. "POSITIVE" iff it enters r1 of the door's
 * queue, "NEGATIVE" otherwise.
 *
 */
public enum DoorDir {
	POSITIVE,
	NEGATIVE;

	/**
	 * The default branch can only be reached by a value added to the enum later.
	 */
	public DoorDir opposite() {
		switch(this) {
		case POSITIVE: return NEGATIVE;
		case NEGATIVE: return POSITIVE;
		default: throw new IllegalArgumentException("Unknown direction.");
		}
	}
	
	/**
	 * Find the direction of the exit edge on a door node.
	 *
	 * @param door	this is the door node.
	 * @return	the direction for getting to exit door from <code>door</code>.
	 */
	public static DoorDir getExitDir(ANode door) {
		assert door.doorQueue != null;
		return getExitDir(door.doorQueue);
	}
	/**
	 * Return the exit direction of the given door queue.
	 *
	 * @param dq	the concerned <code>DoorQueue</code>.
	 *
	 * @return	an appropriate direction value.
	 */
	public static DoorDir getExitDir(DoorQueue dq) {
		return dq.getExitDir();
	}
	/**
	 * Get the direction in which the door is traversed when entering {@code enterTri}.
	 */
	public static DoorDir get(ANode door, Tri enterTri) {
		// For a door queue that is not internal, the side is decided by which of the queue's two
		// regions the entered triangle's node is.
		if (!door.doorQueue.isInternal()) {
			ANode dstNode = (enterTri != null) ? enterTri.node : null;
			// A null enterTri matches neither region unless a region is itself null, and then
			// falls through to the assertion and the POSITIVE default.
			if (dstNode == door.doorQueue.getR1()) {
				return POSITIVE;
			} else if (dstNode == door.doorQueue.getR2()) {
				return NEGATIVE;
			} else {
				assert(false);
				return POSITIVE;
			}
		}
		// For internal doors enterTri must not be null, since its edges are read directly.
		for(int m = 0; m < 3; m++) { // find the edge of enterTri on this door
			WingedEdgeUse eu = enterTri.eu[m];
			if (eu.wedge.getDoorNode() == door) {
				// The side comes from the orientation of the entered triangle's use of the door
				// edge: dir 1 means POSITIVE.
				return (eu.dir == 1)
						? POSITIVE
						: NEGATIVE;
			}
		}
		assert(false);
		return POSITIVE;
	}

	/**
	 * Get a direction indicating into which side of the door the specified direction falls.
	 *
	 * @param door door graph node.
	 * @param dir	direction vector.
	 *
	 * @return <code>POSITIVE</code> if this door has no edges, <code>null</code> if this door
	 * has several edges and all of them are parallel to <code>dir</code>.
	 */
	public static DoorDir get(ANode door, Vector3d dir) {
		if (door.getDoorEdges().isEmpty()) return DoorDir.POSITIVE;
		else if (door.getDoorEdges().size() == 1) 
			return door.getDoorEdges().get(0).getDir(dir);
		else { 
			// The per-side totals are weighted by each edge's 2D length, so a long edge outvotes
			// several short ones.
			double[] counts = new double[DoorDir.values().length];
			for (WingedEdge e : door.getDoorEdges()) {
				DoorDir d = e.getDir(dir);
				if (d == null) continue;
				counts[d.ordinal()] += Mesh.length2d(e);
			}

			double maxCount = counts[0];
			int ix = 0;
			for (int m = 1; m < counts.length; m++) {
				// With strict greater-than, a tie keeps POSITIVE, which is index 0.
				if (counts[m] > maxCount) {
					maxCount = counts[m];
					ix = m;
				}
			}
			if (maxCount == 0.0) return null; // all edges parallel to the specified direction!

			return DoorDir.values()[ix];
		}
	}
	/**
	 * Get the source ANode when passing ANode {@code door} in direction {@code dir}.
	 * Uses the door's queue if it has one, otherwise the nodes on either side of its
	 * first door edge.
	 */
	public static ANode getSource(ANode door, DoorDir dir) {
		assert door != null;
		assert door.isDoor();
		if (door.doorQueue != null) {
			return door.doorQueue.src(dir);
		}
		// No door queue: use the nodes on either side of the first door edge
		WingedEdge we = door.getDoorEdges().get(0);
		// POSITIVE leaves from t2's node and enters t1's node; getDest below uses the mirror
		// choice.
		return POSITIVE == dir ? we.t2.node : we.t1.node;
	}

	public static ANode getDest(ANode door, DoorDir dir) {
		assert door != null;
		assert door.isDoor();
		if (door.doorQueue != null) {
			return door.doorQueue.dest(dir);
		}
		// No door queue: use the nodes on either side of the first door edge
		WingedEdge we = door.getDoorEdges().get(0);
		return POSITIVE == dir ? we.t1.node : we.t2.node;
	}
}
