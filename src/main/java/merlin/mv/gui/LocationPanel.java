/*
 * Shows a point as three unit-aware number fields in labeled rows and converts between them and a
 * UnitPoint3D. Every constructor funnels into the last one, which defaults row spacing to 6 and
 * the labels to translated X, Y and Z. The change keys are passed on to the superclass. Subclasses
 * fill the fields with setValue and read them back with getValue_2.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Gui controls to look at and modify x, y, and z coords.
 */
public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T> {

	private static final long serialVersionUID = 8578646035380369441L;
	private final guiUnitDoubleField d_x, d_y, d_z;

	public LocationPanel() { this(6); }
	public LocationPanel(String xLbl, String yLbl, String zLbl, Object ... interestingChanges) {
		this(6, xLbl, yLbl, zLbl, interestingChanges);
	}
	public LocationPanel(int rowSpacing, Object ... interestingChanges) {
		this(rowSpacing, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
	}
	public LocationPanel(int rowSpacing, String xLbl, String yLbl, String zLbl, Object ... interestingChanges) {
		super(interestingChanges);
		this.d_x = initValueField(new MerlinUDF(0)); 
		this.d_y = initValueField(new MerlinUDF(0)); 
		this.d_z = initValueField(new MerlinUDF(0));

		final GridBagHelper gb = new GridBagHelper(this, false);
		gb.rowSpace = rowSpacing;
		gb.addRow(xLbl + ":", d_x);
		gb.addRow(yLbl + ":", d_y);
		gb.addRow(zLbl + ":", d_z);
	}
	
	public guiUnitDoubleField getXFld() { return d_x; }

	public UnitPoint3D getValue_2() {
		// Returns null instead of a point when the fields fail validation, so callers must handle
		// null.
		if (validateData(false, false)) {
			UnitDouble x = (UnitDouble) d_x.getValue();
			UnitDouble y = (UnitDouble) d_y.getValue();
			UnitDouble z = (UnitDouble) d_z.getValue();
			return new UnitPoint3D(x, y, z);
		} else {
			return null;
		}
	}
	public void setValue(UnitPoint3D val) {
		// A null point is shown as the origin in meters.
		if (val == null) val = new UnitPoint3D(0, 0, 0, SI.METER);
		d_x.setValue(val.xu());
		d_y.setValue(val.yu());
		d_z.setValue(val.zu());
	}
}
