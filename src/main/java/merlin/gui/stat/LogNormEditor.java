/*
 * Edits a log-normal curve through four unit fields for min, max, location and scale, laid out two
 * per row. Each field starts at zero, is registered with the base editor and shares the one range,
 * so the default range above zero limits location and scale as well as the bounds. loadValue and
 * saveValue map location and scale to the curve's average and standard deviation. validateData
 * adds a bound check and a sign check after the base checks.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.LogNormCurve;

public class LogNormEditor extends AValEditor<LogNormCurve> {

	private static final long serialVersionUID = 4544543790625726703L;

    private ValueField<UnitDouble> d_min;
	
	private ValueField<UnitDouble> d_max;
	
	private ValueField<UnitDouble> d_logMean;
	
	private ValueField<UnitDouble> d_logStDev;
	
	public LogNormEditor(int unitType) {
	    this(unitType,UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
	}
	
	public LogNormEditor(int unitType, UnitDoubleVR range) {
	    super(LogNormCurve.class);
	    // Each call builds and registers a new field, so the four calls below produce four
	    // independent fields.
	    Supplier<ValueField<UnitDouble>> fieldFactory = () -> registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unitType), range,unitType));
	    
		d_min = fieldFactory.get();
		
		d_max = fieldFactory.get();
		
		d_logMean = fieldFactory.get();
		
		d_logStDev = fieldFactory.get();
		
        // The tooltip gives the formula for turning the mean and standard deviation of the
        // distribution itself into the location parameter; the scale tooltip below does the same
        // for scale.
        guiLabel location = new guiLabel(Intl.intl("Location (\u03bc):"));
        location.setToolTipText(
                "<html>"
                + Intl.intl("Location parameter (\u03bc) is the mean of the natural logarithm of the distribution.")
                + "<br>"
                + Intl.intl("To calculate location based on the mean and standard deviation of the distribution (X), use the following formula:")
                + "<br>\u03bc = ln(\u03bc<sub>x</sub><sup>2</sup> / \u221A(\u03bc<sub>x</sub><sup>2</sup> + \u03c3<sub>x</sub><sup>2</sup>))"
                + "</html>");
        
        guiLabel scale = new guiLabel(Intl.intl("Scale (\u03c3):"));
        scale.setToolTipText(
                "<html>"
                + Intl.intl("Scale parameter (\u03c3) is the standard deviation of the natural logarithm of the distribution - it must be positive or zero.")
                + "<br>"
                + Intl.intl("To calculate scale based on the mean and standard deviation of the distribution (X), use the following formula:")
                + "<br>\u03c3 = \u221A( ln(1 + \u03bc<sub>x</sub><sup>2</sup> / \u03c3<sub>x</sub><sup>2</sup>))"
                + "</html>");
		
		
		
		GridBagHelper gb = new GridBagHelper(this,false);
		
		gb.addRow(new Object[] { Intl.intl("Min:"),d_min, Intl.intl("Max:"),d_max });
		gb.addRow(new Object[] { location,d_logMean, scale,d_logStDev });
		gb.finalizeRows();
	}

	@Override
	public void add(GridBagHelper gb) {
		// Adds the whole panel with weight 1.0, unlike ConstantEditor, which adds only its field.
		gb.add(new Object[]{this,1.0});
	}
	
	@Override
	public void loadValue(LogNormCurve lnc) {
		d_min.setValue(lnc.getMin());
		d_max.setValue(lnc.getMax());
		
		d_logMean.setValue(lnc.getAvg());
		d_logStDev.setValue(lnc.getStdDev());
	}

	@Override
	public LogNormCurve saveValue() {
		// Arguments go in the order min, max, location, scale, matching the getters that loadValue
		// reads.
		return new LogNormCurve(
				d_min.getValue(),
				d_max.getValue(),
				d_logMean.getValue(),
				d_logStDev.getValue());
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn,allowModify))
			return false;
		
		UnitDouble min = d_min.getValue();
		UnitDouble max = d_max.getValue();
		// sub gives min minus max, so a positive result means min exceeds max. Equal bounds pass:
		// min 3 and max 3 give 0, which is not greater than 0.
		if( min.sub(max).getValueNoUnit() > 0.0 ) {
			if( showWarn )
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
			return false;
		}
		
		UnitDouble stdDev = d_logStDev.getValue();
		// Only a negative scale is rejected; a scale of zero is accepted.
		if( stdDev.getValueNoUnit() < 0.0 ) {
			if( showWarn )
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Location parameter >= 0"));
			return false;
		}
		
		return true;
	}

}
