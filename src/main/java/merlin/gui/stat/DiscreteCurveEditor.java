/*
 * Edits a discrete distribution as a table titled Values, in which each cell is edited and
 * rendered in the application unit system's unit for the given unit code.
 */
package merlin.gui.stat;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.stat.UrnValEditor;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

public class DiscreteCurveEditor extends UrnValEditor<UnitDouble> {

	private static final long serialVersionUID = 5596382924189611784L;

	public DiscreteCurveEditor(int unit) {
		super(UnitDouble.class, Intl.intl("Values"), null, 300, //$NON-NLS-1$
				new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getUnit(unit)), new guiTable.UnitDoubleRenderer(MerlinApp.getApp().getUnitSystem().getUnit(unit)));
	}

}
