/*
 * Chooses a set of elevators from the model, offering only enabled ones, and passes the chosen set
 * to a callback whenever an event affects elevators.
 */
package merlin.gui;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

import thunderheadeng.util.Events;

public class ElevatorChooser extends SetChooser<Elevator>
{
	private static final long serialVersionUID = 1L;

	
	private Consumer< Collection<Elevator> > d_onEventUpdate;
	
	public ElevatorChooser(MerlinData md, Consumer<Collection<Elevator>> onEventUpdate) {
		super(
			md,
			Intl.intl("Elevators"),
			"any",
			5,
			md.elevators,
			Elevator.class,
			el -> el.isEnabled()
		);
		d_onEventUpdate = onEventUpdate;
	}

	public void setElevators(Set<Elevator> elevators)
	{
		super.setObjs(elevators);
	}
	
	public Set<Elevator> getElevators()
	{
		return super.getObjs();
	}
	
	@Override
	public void update(Events events)
	{
		super.update(events);
		// The callback runs after the base class has handled the events, so it receives the set as
		// it stands afterwards.
		if(events.isAffected(Elevator.class))
			d_onEventUpdate.accept(super.getObjs());
	}

}
