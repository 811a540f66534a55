package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A group of elevators under the elevator root. */
public class ElevatorGroup extends GeomComposite<Elevator> {
	static final long serialVersionUID = 1L;

	/**
	 * Accepts elevators and nested elevator groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);

	public ElevatorGroup(String name) {
		super(name);
	}

	/**
	 * Other objects are ignored without an error, so a caller cannot tell they were refused.
	 */
	@Override
	public void add(ICompElement obj) {
		// only elevators and elevator groups
		if (!(obj instanceof Elevator) && !(obj instanceof ElevatorGroup))
			return;
		super.add(obj);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Subgroups are elevator groups too, so they keep this filter and add rule.
		return new ElevatorGroup(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Elevator Group");
	}
}
