/*
 * Editor for the disabled choice: it shows no fields and ignores any loaded value, and each save
 * returns a new DisabledCurve built from the unit given at construction.
 */
package merlin.gui.value;

import merlin.data.stat.DisabledCurve;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;

public class DisabledCurveEditor extends AValEditor<DisabledCurve> {
	private static final long serialVersionUID = -6579436302858820714L;

	private final Unit d_unit;

	public DisabledCurveEditor(Unit unit) {
		super(DisabledCurve.class);
		d_unit = unit;
	}

	@Override
	public void add(GridBagHelper gb) {}

	@Override
	protected void loadValue(DisabledCurve value) {}

	@Override
	protected DisabledCurve saveValue() {
		return new DisabledCurve(d_unit);
	}
}
