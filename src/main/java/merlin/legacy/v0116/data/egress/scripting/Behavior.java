package merlin.legacy.v0116.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/** Older form of a behavior (before version 0.117): a group of actions with an initial delay. */
public class Behavior extends Composite<ICompElement> {
	static final long serialVersionUID = 1L;

	private IDistributedVal<UnitDouble> d_initialDelay;

	public Behavior() {
		super("");
	}

	/**
	 * Builds the current behavior. The initial delay is passed only when one was stored. Members
	 * are added in their stored order, and the results id is carried over.
	 */
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.scripting.Behavior b = d_initialDelay != null
				? new merlin.data.egress.scripting.Behavior(getName(), d_initialDelay)
				: new merlin.data.egress.scripting.Behavior(getName());
		for (ICompElement member : getMembers())
			b.add(member);
		b.setResultsId(getResultsId());
		return b;
	}
}
