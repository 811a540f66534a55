package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A group of occupant targets. */
public class OccTargetComp extends GeomComposite<OccTarget> {
	static final long serialVersionUID = 1L;

	/**
	 * Accepts occupant targets and nested target groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(OccTarget.class, OccTargetComp.class);

	public OccTargetComp() {
		// The default group gets the translated name.
		this(Intl.intl("Occupant Targets"));
	}

	public OccTargetComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Subgroups are target groups too, so they use the same filter.
		return new OccTargetComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Occupant Target Group");
	}
}
