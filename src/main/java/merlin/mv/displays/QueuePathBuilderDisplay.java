package merlin.mv.displays;

import java.util.List;

import merlin.builders.AQueueElementBuilder;
import merlin.builders.queues.QueuePathBuilder;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

/** Preview of the queue path being drawn: its placed nodes and the next one at the cursor. */
public class QueuePathBuilderDisplay extends APropsDisplay<QueuePathBuilder> {

	public QueuePathBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] { QueuePathBuilder.TEMP_LOC_CHANGED, QueuePathBuilder.NODES_CHANGED,
			QueuePathBuilder.DIRECTION_CHANGED, AQueueElementBuilder.COMMITTED, AQueueElementBuilder.CANCELLED };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(QueuePathBuilder builder) {
		List<QueuePathNode> nodes = builder.getNodes(true);
		if (nodes.isEmpty())
			return null;
		QueuePath path = new QueuePath("");
		path.addAll(nodes);
		return path;
	}
}
