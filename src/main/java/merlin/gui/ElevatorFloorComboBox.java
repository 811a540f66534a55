/*
 * Offers the floors served by a given collection of elevators, ordered by height, with a leading
 * empty choice labelled as the discharge floor.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class ElevatorFloorComboBox extends MerlinComboBox<Floor>
{
	private Collection<Elevator> elevators;
	
	public ElevatorFloorComboBox(MerlinData md)
	{
		super(md, Floor.class, new Floor[0]);
		super.setNullName(Intl.intl("Discharge Floor"));
		this.setElevators(md.elevators.flatten(Elevator.class));
	}

	@Override
	protected List<Floor> getItems(MerlinData md)
	{
		// Until a collection is set, every elevator in the model is used.
		elevators = (elevators == null) ? md.elevators.flatten(Elevator.class) : elevators;
		
		// Floors from all elevators' level maps, without duplicates, ordered by working Z compared
		// within 1e-6.
		List<Floor> sortedFloors = elevators.stream()
			.flatMap(e->e.getFloorLevelMap().keySet().stream())
			.distinct()
			.sorted(((f1,f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ(), 1e-6)))
			.collect(Collectors.toList());
		
		// The null entry is added before filtering; both filters accept null, so it stays first.
		sortedFloors.add(0, null);
		return(new ArrayList<>(theUtil.filter(sortedFloors, this.getFilter())));
	}
	
	
	public void setElevators(Collection<Elevator> elevators) {
		this.elevators = elevators;
		super.setFilter(this.getFilter());
	}
	
	/**
	 * Get the predicate which matches any Floor that any of the active elevators services.
	 * @return predicate accepting serviced floors and null
	 */
	private Predicate<Floor> getFilter(){
		if(elevators == null || elevators.size()==0) {
			// if we cannot map the elevators to the active floors, accept anything.
			return Predicates.alwaysTrue();
		} else {
			return new Predicate<Floor>() {
				@Override
				public boolean test(Floor floor) {
					// The floor list is rebuilt on every test; elevators without a domain add no
					// floors, so their floors are dropped even though getItems listed them.
					ArrayList<Floor> floors = new ArrayList<>();
					for(Elevator e : elevators) {
						if (e.getDomain() != null) {
							floors.addAll( e.getFloorLevelMap().keySet());
						}
						
					}
					return floors.contains(floor) || floor==null;
				}	
		};
		}
		
	}
}
