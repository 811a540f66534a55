/*
 * Edits a constant 1-D function as a single unit-aware number field, using the unit type and
 * filter of the property's y definition. Loading copies the function's value into the field, and
 * saving wraps the field's value in a new ConstFunction1d.
 */
package merlin.gui.value;

import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.gui.MerlinValueFields;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

public class ConstFunction1dEditor extends AValEditor<ConstFunction1d> {
	private static final long serialVersionUID = 563685728660590399L;

	private final ValueField<UnitDouble> d_valFld; 

	public ConstFunction1dEditor(Function1dProp prop) {
		super(ConstFunction1d.class);

		// The field starts at 0.0 in the y unit type.
		d_valFld = registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, prop.y.unitType), prop.y.filter, prop.y.unitType));

		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows(); // avoid messing up other components with glue positioning
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_valFld, GridBagHelper.Fill.HORIZONTAL);
	}

	@Override
	protected void loadValue(ConstFunction1d value) {
		// Expects a non-null value, since its val field is read directly.
		d_valFld.setValue(value.val);
	}

	@Override
	protected ConstFunction1d saveValue() {
		return new ConstFunction1d(d_valFld.getValue());
	}
}
