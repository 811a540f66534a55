package merlin.data.egress.scripting.queues;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * A group of queues. A "go to queue" action may name a whole group as its destination.
 */
public class QueueObjectComp extends GeomComposite<QueueObject> implements IGotoQueueDestination {
	static final long serialVersionUID = 1L;

	/**
	 * Members may be queues or nested queue groups.
	 */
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
		// Subgroups are queue groups too, so they accept the same members.
		return new QueueObjectComp(name);
	}

	/** Equal to another queue group of the same name whose queues are equal. */
	@Override
	public boolean surrogateEquals(Object obj) {
		if (obj == this)
			return true;
		// Compares exact classes, so an instance of a subclass is never equal to this one.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		QueueObjectComp other = (QueueObjectComp) obj;
		// Names and members are both compared. Members are compared by their surrogate equality,
		// not by identity.
		return java.util.Objects.equals(getName(), other.getName())
				&& theUtil.surrogateSetsEqual(getMembers(), other.getMembers());
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Queue Group");
	}
}
