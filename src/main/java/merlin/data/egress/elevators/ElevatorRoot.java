/*
 * Top-level container for elevators and elevator groups, which also owns the generator used for
 * new elevator names. The generator is recreated after deserialization when absent, copied by
 * reference on restore, and reset when the root is cleared. Only Elevator and ElevatorGroup
 * objects pass add, and new groups are made as ElevatorGroup.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.SequentialNameGen;

import thunderheadeng.util.TypeFilter;

/**
 * Defines the root object that holds elevator data and allows adding elevators.
 */
public class ElevatorRoot extends GeomComposite<Elevator> {
	private static final long serialVersionUID = 342354923948723948L;

	private INameGenerator d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);

	public ElevatorRoot() {
		super(Intl.intl("Elevators"));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers do not run on deserialization, so a stream without the generator
		// leaves it null; it is rebuilt with the initializer's arguments.
		if (d_nameGen == null)
			d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
	}

	public INameGenerator getNameGen() {
		return d_nameGen;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ElevatorRoot))
			return;
		ElevatorRoot er = (ElevatorRoot) obj;
		pauseUpdates();
		super.restoreFrom(obj);
		// Assigns the same generator object, so this root and er share its state afterwards.
		d_nameGen = er.d_nameGen;
		resumeUpdates();
	}

	@Override
	public void clear() {
		// Reset before clearing, so naming restarts for the emptied root.
		d_nameGen.reset();
		super.clear();
	}

	@Override
    public void add(ICompElement obj) {
		// only elevators and elevator groups can be added
		if (!(obj instanceof Elevator) && !(obj instanceof ElevatorGroup))
			return;
		super.add(obj);
	}

	/**
	 * Matches the two types add accepts.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new ElevatorGroup(name);
	}

	@Override
    public String getNewGroupName() {
	    return Intl.intl("Elevator Group");
	}
}
