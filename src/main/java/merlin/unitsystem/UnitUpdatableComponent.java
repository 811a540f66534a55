package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/** A component that shows a value in a display unit and redraws when that unit changes. */
public interface UnitUpdatableComponent {

	/** Shows the value in the new unit. */
	void update(Unit newUnit);

	/** The unit the value is shown in now. */
	Unit getDisplayUnit();
}
