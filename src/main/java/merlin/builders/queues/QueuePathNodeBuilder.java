package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

/** Builder of a new node of a queue path: its location in a room. */
public class QueuePathNodeBuilder extends ALocatedQueueElementBuilder {
	public static final Object DEST_CHANGED = "QueuePathNodeBuilder.DEST_CHANGED";

	public QueuePathNodeBuilder(MerlinData md) {
		super(md, DEST_CHANGED);
	}

	@Override
	protected IQueueElement create() {
		// Location is in geometry length units. The normal is copied so the node does not share
		// the builder's vector.
		return new QueuePathNode(Intl.intl("Node"), d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room,
			new Vector3d(d_normal));
	}

	/** A node needs a room and a selected path (or node of a path) to go into. */
	@Override
	public boolean isValid() {
		// The element to insert after must itself be a QueuePath, and the location must lie in a
		// room.
		return getCurrentQueue() != null && getInsertAfterElem() instanceof QueuePath && d_room != null;
	}
}
