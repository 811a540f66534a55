package merlin.data.egress.agents;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A predefined occupant load: floor area per occupant of a common kind of space (the values of
 * common building code tables).
 */
public class PredefOccArea implements IOccArea {
	private static final long serialVersionUID = 1L;

	/**
	 * Square feet per person; the token values below are in these units.
	 */
	private static final Unit FT2_PER_OCC = NonSI.FOOT.pow(2).divide(UnitSystem.PERS);

	/** The predefined kinds of space. */
	public enum Token {
		/**
		 * Infinite area per occupant: a space with this load holds nobody.
		 */
		NONE(Intl.intl("None"), Double.POSITIVE_INFINITY),
		ASSEMBLY_CONCENTRATED(Intl.intl("Assembly - Concentrated"), 7),
		ASSEMBLY_LESS_CONCENTRATED(Intl.intl("Assembly - Less Concentrated"), 15),
		WAITING_SPACES(Intl.intl("Waiting Spaces"), 3),
		BUSINESS(Intl.intl("Business"), 100),
		EDUCATIONAL_CLASSROOM(Intl.intl("Educational - Classroom"), 20),
		MERCANTILE(Intl.intl("Mercantile"), 30),
		INDUSTRIAL(Intl.intl("Industrial"), 100),
		RESIDENTIAL(Intl.intl("Residential"), 200),
		STORAGE(Intl.intl("Storage"), 500);

		public final String name;
		/** Floor area per occupant. */
		public final UnitDouble area;

		/**
		 * Names are translated once, when the enum is first loaded.
		 */
		private Token(String name, double ft2PerOcc) {
			this.name = name;
			this.area = new UnitDouble(ft2PerOcc, FT2_PER_OCC);
		}
	}

	private final Token d_token;

	public PredefOccArea(Token token) {
		d_token = token;
	}

	public Token getToken() {
		return d_token;
	}

	@Override
	public String getName() {
		return d_token.name;
	}

	@Override
	public UnitDouble getArea() {
		return d_token.area;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by token, so any instance of a token matches the static ones, such as the default.
		return obj instanceof PredefOccArea && ((PredefOccArea) obj).d_token == d_token;
	}

	@Override
	public int hashCode() {
		return d_token.hashCode();
	}

	@Override
	public String toString() {
		// NONE shows only its name, without its infinite area.
		if (d_token == Token.NONE)
			return d_token.name;
		return d_token.name + " -- " + d_token.area + "/occupant";
	}
}
