package merlin.mv.tools.queues;

import java.awt.Component;

import merlin.builders.AQueueElementBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.IToolFunction;

/**
 * Tool of a new queue element (service, path or path node). It works on the element's builder and
 * ends once the element is added to its queue or the building is cancelled.
 */
public class QueueElementTool<T extends AQueueElementBuilder> extends MerlinTool<T> {
	public QueueElementTool(ModelView mv, IToolFunction<? extends QueueElementTool<T>> func) {
		super(mv, func);
	}

	@Override
	protected void propsChanged(T props, Object arg) {
		// A committed or cancelled builder is done, so the tool ends here without repainting.
		if (props.aPropChanged(AQueueElementBuilder.COMMITTED, AQueueElementBuilder.CANCELLED)) {
			finishOnce();
			return;
		}
		repaintSurface();
	}

	/** Adds the element to the current queue when the builder is ready for it. */
	protected void commitIfValid(Component c) {
		// Without a current queue or a valid builder nothing is added and the tool stays open.
		if (props().getCurrentQueue() != null && props().isValid())
			props().commit(c);
	}
}
