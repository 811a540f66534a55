package merlin.builders.queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;

/**
 * Builder of a new queue path, drawn node by node from its entry (head) or from its exit (tail).
 * The temporary location is where the next node would go.
 */
public class QueuePathBuilder extends AQueueElementBuilder {
	public static final Object DIRECTION_CHANGED = "QueuePathBuilder.DIRECTION_CHANGED";
	public static final Object TEMP_LOC_CHANGED = "QueuePathBuilder.TEMP_LOC_CHANGED";
	public static final Object NODES_CHANGED = "QueuePathBuilder.NODES_CHANGED";

	/** Which end of the path the first drawn node is. */
	public enum DRAW_DIRECTION {
		FROM_HEAD, FROM_TAIL
	}

	private DRAW_DIRECTION d_direction = DRAW_DIRECTION.FROM_HEAD;
	private UnitPoint3D d_tempLoc = new UnitPoint3D(0, 0, 0, SI.METER);
	private IEgressOccupiable d_tempRoom;
	private Vector3d d_tempNormal = GeomConstants.VEC3D_ZPOS;
	private final List<QueuePathNode> d_nodes = new ArrayList<>();

	public QueuePathBuilder(MerlinData md) {
		super(md);
	}

	public DRAW_DIRECTION getDrawDirection() {
		return d_direction;
	}

	public void setDrawDirection(DRAW_DIRECTION dir) {
		// Short-circuiting means the lock is taken only for a real change, so the early return
		// needs no release().
		if (dir == d_direction || !lock())
			return;
		d_direction = dir;
		firePropChanged(DIRECTION_CHANGED);
		release();
	}

	public UnitPoint3D getTempLocation() {
		return d_tempLoc;
	}

	/** Where the next node would go, the room there (null: none) and the room's normal. */
	public void setTempLocation(UnitPoint3D loc, IEgressOccupiable room, Vector3d normal) {
		if (!lock())
			return;
		d_tempLoc = loc;
		d_tempRoom = room;
		d_tempNormal = normal != null ? normal : GeomConstants.VEC3D_ZPOS;
		firePropChanged(TEMP_LOC_CHANGED);
		release();
	}

	/** Places a node at the temporary location, when it lies in a room. */
	public void addTempNode() {
		// Needs a room at the temporary location; the lock is taken only once both room and
		// location are set.
		if (d_tempRoom == null || d_tempLoc == null || !lock())
			return;
		// Converted to geometry length units. The normal is copied so the node does not share the
		// builder's vector.
		d_nodes.add(new QueuePathNode(Intl.intl("Node"), d_tempLoc.getPoint3dValue(Geometry.LENGTH_UNIT), d_tempRoom,
			new Vector3d(d_tempNormal)));
		pause();
		firePropChanged(NODES_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	/** The placed nodes in path order, entry first, with the temporary one last when withTemp. */
	public List<QueuePathNode> getNodes(boolean withTemp) {
		// A copy, so callers cannot change the placed nodes.
		List<QueuePathNode> nodes = new ArrayList<>(d_nodes);
		if (withTemp && d_tempRoom != null && d_tempLoc != null)
			nodes.add(new QueuePathNode("", d_tempLoc.getPoint3dValue(Geometry.LENGTH_UNIT), d_tempRoom, d_tempNormal));
		// Nodes are stored in drawing order. FROM_TAIL reverses them so the result is always entry
		// first: drawn C, B, A becomes A, B, C. A temporary node, appended before the reversal,
		// then comes first.
		if (d_direction == DRAW_DIRECTION.FROM_TAIL)
			Collections.reverse(nodes);
		return nodes;
	}

	@Override
	protected IQueueElement create() {
		// Takes the current name before advancing, so this path gets it and the next path gets the
		// following one.
		QueuePath path = new QueuePath(d_data.queuePathNameGen.getCurrentName());
		d_data.queuePathNameGen.nextName();
		// The temporary node is never part of the created path.
		path.addAll(getNodes(false));
		return path;
	}

	@Override
	protected void reset() {
		// Clears the placed nodes only; draw direction and temporary location are kept.
		d_nodes.clear();
		pause();
		firePropChanged(NODES_CHANGED);
		firePropChanged(VALIDITY);
		resume();
	}

	/** A path needs two nodes and a queue to go into. */
	@Override
	public boolean isValid() {
		// Only placed nodes count; the temporary node does not.
		return getCurrentQueue() != null && d_nodes.size() >= 2;
	}
}
