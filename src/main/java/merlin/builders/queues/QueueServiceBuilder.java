package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/** Builder of a new queue service: its location in a room and its service time. */
public class QueueServiceBuilder extends ALocatedQueueElementBuilder {
	public static final Object DEST_CHANGED = "QueueServiceBuilder.DEST_CHANGED";
	public static final Object WAIT_CHANGED = "QueueServiceBuilder.WAIT_CHANGED";

	@SuppressWarnings("rawtypes")
	private IDistributedVal d_waitTime = QueueService.PROP_TIME.getDefault();

	public QueueServiceBuilder(MerlinData md) {
		super(md, DEST_CHANGED);
	}

	@SuppressWarnings("rawtypes")
	public IDistributedVal getWaitTime() {
		return d_waitTime;
	}

	@SuppressWarnings("rawtypes")
	public void setWaitTime(IDistributedVal waitTime) {
		// When lock() fails the new time is dropped.
		if (!lock())
			return;
		d_waitTime = waitTime;
		firePropChanged(WAIT_CHANGED);
		release();
	}

	/** The service as it would be added now (named after the next service name). */
	@SuppressWarnings("unchecked")
	public QueueService createService() {
		// Reads the current name without advancing it. A preview from this method therefore
		// carries the same name the added service will get.
		return new QueueService(d_data.queueServiceNameGen.getCurrentName(), d_loc.getPoint3dValue(Geometry.LENGTH_UNIT),
			(IDistributedVal<UnitDouble>)d_waitTime, d_room, new Vector3d(d_normal));
	}

	@Override
	protected IQueueElement create() {
		QueueService service = createService();
		// Advanced only once the service is actually created.
		d_data.queueServiceNameGen.nextName();
		return service;
	}

	@Override
	public boolean isValid() {
		// Null checks only; the wait time's value is not inspected.
		return getCurrentQueue() != null && d_room != null && d_loc != null && d_waitTime != null;
	}
}
