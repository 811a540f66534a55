/*
 * Edits a constant curve through one unit-aware number field limited to the given range: loadValue
 * copies the curve's max into the field, and saveValue wraps the field's value in a new
 * ConstantCurve.
 */
package merlin.gui.stat;

import merlin.gui.MerlinValueFields;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;

public class ConstantEditor extends AValEditor<ConstantCurve> {

	private static final long serialVersionUID = -5712127524943573756L;

	private final ValueField<UnitDouble> d_fldConst;

	public ConstantEditor(int unit, UnitDoubleVR range) {
		super(ConstantCurve.class);

		d_fldConst = registerEd(MerlinValueFields.udFld(range,unit));

		GridBagHelper constantGB = new GridBagHelper(this,false);
		constantGB.addRow(new Object[]{d_fldConst, 1.0});

	}
	
	@Override
	public void add(GridBagHelper gb) {
		// Places only the field, stretched horizontally, into the caller's layout rather than
		// adding this whole panel.
		gb.add(new Object[]{d_fldConst,GridBagHelper.Fill.HORIZONTAL});
	}

	@Override
	protected ConstantCurve saveValue() {
		return new ConstantCurve(d_fldConst.getValue());
	}

	@Override
	public void loadValue(ConstantCurve value) {
		d_fldConst.setValue(value.getMax());
	}


}
