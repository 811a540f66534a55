package merlin.mv.gui.queues;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.gui.APropEditPanel;

/**
 * The button that adds the new element to its queue; enabled while a queue is chosen and the
 * settings are valid.
 */
public class QueueElemCreatePnl<T extends AQueueElementBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	private final JButton d_createBtn = new JButton(Intl.intl("Create"));

	public QueueElemCreatePnl() {
		super(AQueueElementBuilder.QUEUE_CHANGED, AQueueElementBuilder.VALIDITY, AQueueElementBuilder.COMMITTED,
			AQueueElementBuilder.CANCELLED);
		d_createBtn.addActionListener(e -> {
			if (props() != null && props().getCurrentQueue() != null)
				props().commit(d_createBtn);
		});
		add(d_createBtn);
	}

	@Override
	protected void updateFromProps(T props) {
		d_createBtn.setEnabled(props.getCurrentQueue() != null && props.isValid());
	}
}
