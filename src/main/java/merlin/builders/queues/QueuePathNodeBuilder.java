package merlin.builders.queues;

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

/** Builder of a new node of a queue path: its location in a room. */
public class QueuePathNodeBuilder extends AQueueElementBuilder {
	public static final Object DEST_CHANGED = "QueuePathNodeBuilder.DEST_CHANGED";

	private UnitPoint3D d_loc = new UnitPoint3D(0, 0, 0, SI.METER);
	private IEgressOccupiable d_room;
	private Vector3d d_normal = GeomConstants.VEC3D_ZPOS;

	public QueuePathNodeBuilder(MerlinData md) {
		super(md);
	}

	public UnitPoint3D getDestination() {
		return d_loc;
	}

	/** The node location, the room it lies in (null: none) and the room's normal there. */
	public void setDestination(UnitPoint3D loc, IEgressOccupiable room, Vector3d normal) {
		if (!lock())
			return;
		d_loc = loc;
		d_room = room;
		d_normal = normal != null ? normal : GeomConstants.VEC3D_ZPOS;
		pause();
		firePropChanged(DEST_CHANGED);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	@Override
	protected IQueueElement create() {
		return new QueuePathNode(Intl.intl("Node"), d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room,
			new Vector3d(d_normal));
	}

	@Override
	protected void reset() {
		d_room = null;
		firePropChanged(VALIDITY);
	}

	/** A node needs a room and a selected path (or node of a path) to go into. */
	@Override
	public boolean isValid() {
		return getCurrentQueue() != null && getInsertAfterElem() instanceof QueuePath && d_room != null;
	}
}
