package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.IDistributedVal;

/** Builder of a new queue service: its location in a room and its service time. */
public class QueueServiceBuilder extends AQueueElementBuilder {
	public static final Object DEST_CHANGED = "QueueServiceBuilder.DEST_CHANGED";
	public static final Object WAIT_CHANGED = "QueueServiceBuilder.WAIT_CHANGED";

	private UnitPoint3D d_loc = new UnitPoint3D(0, 0, 0, SI.METER);
	private IEgressOccupiable d_room;
	private Vector3d d_normal = GeomConstants.VEC3D_ZPOS;
	@SuppressWarnings("rawtypes")
	private IDistributedVal d_waitTime = QueueService.PROP_TIME.getDefault();

	public QueueServiceBuilder(MerlinData md) {
		super(md);
	}

	public UnitPoint3D getDestination() {
		return d_loc;
	}

	/** The service location, the room it lies in (null: none) and the room's normal there. */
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

	@SuppressWarnings("rawtypes")
	public IDistributedVal getWaitTime() {
		return d_waitTime;
	}

	@SuppressWarnings("rawtypes")
	public void setWaitTime(IDistributedVal waitTime) {
		if (!lock())
			return;
		d_waitTime = waitTime;
		firePropChanged(WAIT_CHANGED);
		release();
	}

	/** The service as it would be added now (named after the next service name). */
	@SuppressWarnings("unchecked")
	public QueueService createService() {
		return new QueueService(d_data.queueServiceNameGen.getCurrentName(), d_loc.getPoint3dValue(Geometry.LENGTH_UNIT),
			(IDistributedVal<UnitDouble>)d_waitTime, d_room, new Vector3d(d_normal));
	}

	@Override
	protected IQueueElement create() {
		QueueService service = createService();
		d_data.queueServiceNameGen.nextName();
		return service;
	}

	@Override
	protected void reset() {
		d_room = null;
		firePropChanged(VALIDITY);
	}

	@Override
	public boolean isValid() {
		return getCurrentQueue() != null && d_room != null && d_loc != null && d_waitTime != null;
	}
}
