package merlin.data.egress.blockages;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A group of obstacles. */
public class EgressBlockageComp extends GeomComposite<EgressBlockage> {
	static final long serialVersionUID = 1L;

	/**
	 * Accepts obstacles and nested obstacle groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(EgressBlockage.class,
			EgressBlockageComp.class);

	public EgressBlockageComp() {
		// The default group gets the translated name.
		this(Intl.intl("Obstacles"));
	}

	public EgressBlockageComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Subgroups are obstacle groups too, so they use the same filter.
		return new EgressBlockageComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Obstacle Group");
	}
}
