package merlin.data.egress.agents;

import java.util.function.Supplier;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/** An occupant load given as floor area per occupant: a space holds its area divided by it. */
public interface IOccArea extends IOccCount {

	String getName();

	/** The area per occupant. */
	UnitDouble getArea();

	@Override
	default long getNumOccs(Supplier<UnitDouble> area) {
		double perOcc = getArea().getValue(SIUS.unit(UnitSystem.AREA_PER_OCC));
		// Infinite (the None load) or non-positive area per occupant means no occupants.
		if (Double.isInfinite(perOcc) || perOcc <= 0)
			return 0;
		double total = area.get().getValue(SIUS.unit(UnitSystem.AREA));
		// The epsilon keeps exact multiples whole: 99.9999999 still gives 100.
		return (long) Math.floor(total / perOcc + 1e-9);
	}
}
