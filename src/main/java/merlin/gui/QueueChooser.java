package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;

/**
 * Chooses queues of the model; at least one must be chosen.
 */
public class QueueChooser extends SetChooser<IGotoQueueDestination> {
	private static final long serialVersionUID = 1L;

	public QueueChooser(MerlinData md) {
		// Unlike the target and room choosers, no filter is passed.
		super(md, Intl.intl("Queues"), Intl.intl("none"), OPT_SHOW_GROUPS | OPT_REQUIRE_NONEMPTY, md.queues,
				IGotoQueueDestination.class, null);
	}

	public Set<IGotoQueueDestination> getQueues() {
		return getObjs();
	}

	public void setQueues(Set<IGotoQueueDestination> queues) {
		setObjs(queues);
	}
}
