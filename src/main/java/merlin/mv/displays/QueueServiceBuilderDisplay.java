package merlin.mv.displays;

import merlin.builders.AQueueElementBuilder;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

/** Preview of the queue service the service tool would add. */
public class QueueServiceBuilderDisplay extends APropsDisplay<QueueServiceBuilder> {

	public QueueServiceBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] { QueueServiceBuilder.DEST_CHANGED, AQueueElementBuilder.VALIDITY };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(QueueServiceBuilder builder) {
		return builder.isValid() ? builder.createService() : null;
	}
}
