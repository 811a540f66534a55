package merlin.gui.value;

import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a unit value in a unit value field.
 */
public class UDValEditor extends ValueFieldEditor<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public UDValEditor(ValueField<UnitDouble> fld) {
		// The value class is fixed to UnitDouble for any unit value field.
		super(UnitDouble.class, fld);
	}
}
