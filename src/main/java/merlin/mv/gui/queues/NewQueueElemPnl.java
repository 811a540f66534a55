package merlin.mv.gui.queues;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/** Shows the queue the new element goes into (the selected queue, or that of the selected element). */
public class NewQueueElemPnl<T extends AQueueElementBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	private final guiLabel d_queue = new guiLabel();

	public NewQueueElemPnl() {
		super(AQueueElementBuilder.QUEUE_CHANGED);
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new Object[] { Intl.intl("Queue:"), d_queue });
	}

	@Override
	protected void updateFromProps(T props) {
		QueueObject queue = props.getCurrentQueue();
		d_queue.setText(queue != null ? queue.getName() : Intl.intl("<select a queue>"));
	}
}
