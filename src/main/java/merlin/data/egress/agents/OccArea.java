/*
 * An immutable named value giving floor area per occupant; built with only an area, it is named
 * "Custom".
 */
package merlin.data.egress.agents;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;

public class OccArea implements IOccArea {
	public static final long serialVersionUID = 1L;

	private final String d_name;
	private final UnitDouble d_area;

	public OccArea(UnitDouble areaPerPerson) {
		this(Intl.intl("Custom"), areaPerPerson);
	}
	
	public OccArea(String name, UnitDouble areaPerPerson) {
		d_name = name;
		d_area = areaPerPerson;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public UnitDouble getArea() {
		return d_area;
	}

	@Override
	public String toString() {
		// An infinite area yields just the name instead of the name, " -- ", the area and
		// "/occupant".
		if (Double.isInfinite(d_area.getValueNoUnit())) {
			// don't write 'Infinite' area
			return d_name;
		}
		return d_name + " -- " + d_area + "/occupant";
	}

	@Override
	public boolean equals(Object o) {
		// Equality also compares area while hashCode uses only the name, which stays consistent
		// because equal objects always have equal names.
		if (!(o instanceof OccArea)) return false;
		OccArea ot = (OccArea)o;
		// Compares name and area.
		return ot == this || ot.d_name.equals(d_name) && ot.d_area.equals(d_area);
	}

	@Override
	public int hashCode() {
		// Two OccAreas with the same name but different areas share a hash yet are not equal.
		return d_name == null ? 0 : d_name.hashCode();
	}
}
