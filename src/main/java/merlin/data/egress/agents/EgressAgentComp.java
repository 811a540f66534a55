/*
 * A geometry composite that groups EgressAgent objects and nested EgressAgentComp groups. New
 * subgroups are created as this same type and get the default name "Occupant Group".
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class EgressAgentComp extends GeomComposite<EgressAgent> {
	static final long serialVersionUID = 1L;

	public EgressAgentComp(String name) {
		super(name);
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new EgressAgentComp(name);
	}

	/**
	 * Accepts only EgressAgent and EgressAgentComp elements as children.
	 */
	private final static Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{EgressAgent.class, EgressAgentComp.class});

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	protected boolean getCachingAllowed(Object prop) {
		// Properties in OccProfile.ALL_PROPS are never cached at group level; other properties
		// follow the superclass rule.
		if (OccProfile.ALL_PROPS.contains(prop)) return false;
		
		return super.getCachingAllowed(prop);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Occupant Group");
	}
}
