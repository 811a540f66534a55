package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.mv.ModelView;

/**
 * Tool of a goto-elevators action: clicking an elevator (or one of its rooms) adds the elevator to
 * the destinations, or removes it.
 */
public class GotoElevatorsTool extends BehaviorActionTool<GotoActionBuilder> {

	public GotoElevatorsTool(ModelView mv) {
		// Every object snaps because elevator components come in several types. toElevator keeps
		// only those that lead to an elevator.
		super(mv, new PickFunc<GotoActionBuilder, Elevator>(Object.class, o -> toElevator(mv.getData(), o),
			GotoActionBuilder::getElevators, GotoActionBuilder::setElevatorDest));
	}

	/** The elevator a picked object belongs to, or null. */
	private static Elevator toElevator(MerlinData md, Object o) {
		// Only elevators and their components are climbed from, so any other hit stands for no
		// elevator.
		if (!(o instanceof Elevator || o instanceof IElevatorComp))
			return null;
		// Climbs parents until an elevator is reached. The result is null when none is above.
		while (o != null && !(o instanceof Elevator))
			o = md.hierarchy.getParent(o);
		return (Elevator)o;
	}
}
