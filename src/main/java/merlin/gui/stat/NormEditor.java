/*
 * Edits a normal curve clipped to a min and max through four unit fields, each starting at zero
 * and limited by the same range. saveValue and loadValue map the mean and standard deviation
 * fields to the curve's average and standard deviation. validateData runs the base checks before
 * its own, stops at the first failure and shows a warning only when showWarn is set.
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
import thunderheadeng.util.stat.StdNormCurve;

public class NormEditor extends AValEditor<StdNormCurve> {

	private static final long serialVersionUID = -6283225512750292888L;
	
    private ValueField<UnitDouble> d_min;
    private ValueField<UnitDouble> d_max;
    private ValueField<UnitDouble> d_mean;
    private ValueField<UnitDouble> d_stdDev;
    
    public NormEditor(int unitType) {
        this(unitType, UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }
    
    public NormEditor(int unitType, UnitDoubleVR range) {
        super(StdNormCurve.class);
        // Each call creates and registers a fresh field with an initial value of zero in the SI
        // unit for the code.
        Supplier<ValueField<UnitDouble>> fieldFactory = () -> registerEd(MerlinValueFields.udFld(new UnitDouble(0.0,SIUS.unit(unitType)), range,unitType));
        
        d_min = fieldFactory.get();       
        d_max = fieldFactory.get();      
        d_mean = fieldFactory.get();       
        d_stdDev = fieldFactory.get();
        

        guiLabel mean = new guiLabel(Intl.intl("Mean (\u03bc):"));
        mean.setToolTipText("The mean or average of this normal distribution.");
        guiLabel stDev = new guiLabel(Intl.intl("Std. Dev. (\u03c3):"));
        stDev.setToolTipText("The standard deviation of this normal distribution.");
        GridBagHelper gb = new GridBagHelper(this,false);
        gb.addRow(new Object[] { Intl.intl("Min:"),d_min, Intl.intl("Max:"),d_max });
        gb.addRow(new Object[] { mean,d_mean, stDev,d_stdDev });
        gb.finalizeRows();
    }
    
    @Override
    public void add(GridBagHelper gb) {
        gb.add(new Object[]{this,1.0});
    }
    
    @Override
    public StdNormCurve saveValue() {
        return new StdNormCurve(d_min.getValue(),d_max.getValue(),d_mean.getValue(),d_stdDev.getValue());
    }
    
    @Override
    public void loadValue(StdNormCurve snc) {
        d_min.setValue(snc.getMin());
        d_max.setValue(snc.getMax());
        d_mean.setValue(snc.getAvg());
        d_stdDev.setValue(snc.getStdDev());
    }

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn,allowModify))
			return false;
		
		UnitDouble min = d_min.getValue();
		UnitDouble max = d_max.getValue();
		// A positive difference means min is above max; for example min 10 and max 4 give 6, so
		// the check fails.
		if( min.sub(max).getValueNoUnit() > 0.0 ) {
			if( showWarn )
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
			return false;
		}
		
		UnitDouble mean = d_mean.getValue();
		// Requires the mean to lie inside the bounds checked just above. With min 0 and max 10, a
		// mean of 12 gives 12 - 10 = 2 > 0 and fails, while a mean equal to either bound passes.
		if( min.sub(mean).getValueNoUnit() > 0.0 || mean.sub(max).getValueNoUnit() > 0.0 ) {
			if( showWarn )
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Mean <= Max"));
			return false;
		}
		
		UnitDouble stdDev = d_stdDev.getValue();
		// Only a negative standard deviation is rejected; zero is allowed.
		if( stdDev.getValueNoUnit() < 0.0 ) {
			if( showWarn )
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: StdDev >= 0"));
			return false;
		}
		
		
		return true;
	}

};
