package merlin.data.egress.scripting.queues;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * A group of queues. A "go to queue" action may name a whole group as its destination.
 */
public class QueueObjectComp extends GeomComposite<QueueObject> implements IGotoQueueDestination {
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(QueueObject.class, QueueObjectComp.class);

	public QueueObjectComp() {
		this(Intl.intl("Queues"));
	}

	public QueueObjectComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new QueueObjectComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Queue Group");
	}
}
