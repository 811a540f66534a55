/*
 * Editor for the automatic choice: it shows no fields and ignores any loaded value, and each save
 * returns a new AutoCurve in the unit given at construction.
 */
package merlin.gui.value;

import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;

public class AutoCurveEditor extends AValEditor<AutoCurve> {
	private static final long serialVersionUID = -6579436302858820714L;

	private final Unit d_unit;

	public AutoCurveEditor(Unit unit) {
		super(AutoCurve.class);
		d_unit = unit;
	}

	@Override
	public void add(GridBagHelper gb) {}

	@Override
	protected void loadValue(AutoCurve value) {}

	@Override
	protected AutoCurve saveValue() {
		return new AutoCurve(d_unit);
	}
}
