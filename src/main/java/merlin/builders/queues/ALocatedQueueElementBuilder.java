package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;

/** Builder of a new queue element placed at a location in a room. */
public abstract class ALocatedQueueElementBuilder extends AQueueElementBuilder {
	private final Object d_destChanged;
	protected UnitPoint3D d_loc = new UnitPoint3D(0, 0, 0, SI.METER);
	protected IEgressOccupiable d_room;
	protected Vector3d d_normal = GeomConstants.VEC3D_ZPOS;

	/** destChanged: the event fired when the location changes. */
	protected ALocatedQueueElementBuilder(MerlinData md, Object destChanged) {
		super(md);
		d_destChanged = destChanged;
	}

	public UnitPoint3D getDestination() {
		return d_loc;
	}

	/** The element location, the room it lies in (null: none) and the room's normal there. */
	public void setDestination(UnitPoint3D loc, IEgressOccupiable room, Vector3d normal) {
		// When lock() fails the call is dropped, and release() must not be called.
		if (!lock())
			return;
		d_loc = loc;
		d_room = room;
		// A null normal means straight up.
		d_normal = normal != null ? normal : GeomConstants.VEC3D_ZPOS;
		// pause/resume bracket the two events so they go out together.
		pause();
		firePropChanged(d_destChanged);
		firePropChanged(VALIDITY);
		resume();
		release();
	}

	@Override
	protected void reset() {
		// Only the room is cleared; location and normal are kept, but the element is invalid until
		// a new destination gives a room.
		d_room = null;
		firePropChanged(VALIDITY);
	}
}
