package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

/** Feet and inches; speeds and flows per minute. */
public class EnglishUS extends UnitSystem {

	private static final EnglishUS s_instance = new EnglishUS();

	private EnglishUS() {
		// Feet for length, inches for short lengths, and minutes for speeds and flows. Plain times
		// stay in seconds.
		super("English", NonSI.FOOT, NonSI.INCH, NonSI.MINUTE);
	}

	public static EnglishUS getInstance() {
		return s_instance;
	}

	/** The English unit of a unit type. */
	public static Unit unit(int type) {
		return s_instance.getUnit(type);
	}
}
