package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * One point of a path that an agent seeks in turn.
 */
public interface IPathSeek {

	/** the point to walk to */
	TriPoint getSeekPt();

	/** the door (and the direction it is crossed in) that this point leads through, or null */
	default Pair<ANode, DoorDir> getTargetDoor() {
		// A plain point leads through no door.
		return null;
	}

	/** a direction to keep once the point is reached, or null to use the next point */
	default Vector3d getPredictDir() {
		return null;
	}

	/** true when this point belongs to a virtual door of the given room, which is wandered instead */
	default boolean isVirtual(ANode curNode) {
		// By default a point is never virtual, so the agent walks to it like any other.
		return false;
	}
}
