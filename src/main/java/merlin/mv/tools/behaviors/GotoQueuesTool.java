package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.mv.ModelView;

/**
 * Tool of a goto-queues action: clicking an element of a queue (a service, path or path node) adds
 * its queue to the destinations, or removes it.
 */
public class GotoQueuesTool extends BehaviorActionTool<GotoActionBuilder> {

	public GotoQueuesTool(ModelView mv) {
		// Everything snaps because queues and their elements have several types. toQueue maps a
		// hit to its queue or to null.
		super(mv, new PickFunc<GotoActionBuilder, IGotoQueueDestination>(Object.class, o -> toQueue(mv.getData(), o),
			GotoActionBuilder::getQueues, GotoActionBuilder::setQueueDest));
	}

	/** The queue a picked object belongs to, or null. */
	private static IGotoQueueDestination toQueue(MerlinData md, Object o) {
		// Only queues, queue elements and path nodes are climbed from. Any other hit stands for no
		// queue.
		if (!(o instanceof IGotoQueueDestination || o instanceof IQueueElement || o instanceof QueuePathNode))
			return null;
		// Climbs parents until a queue is reached. The result is null when no queue is above the
		// hit.
		while (o != null && !(o instanceof IGotoQueueDestination))
			o = md.hierarchy.getParent(o);
		return (IGotoQueueDestination)o;
	}
}
