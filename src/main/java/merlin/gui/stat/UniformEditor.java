/*
 * Edits a uniform curve as a pair of min and max unit fields that share one range, and checks that
 * min does not exceed max.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.EditValDlg;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

public class UniformEditor extends AValEditor<UniformCurve> {

    private static final long serialVersionUID = -1890725361403928839L;
    

    /**
     * Both fields are public, so code outside the class can reach the two inputs directly; the
     * constructor creates and registers them.
     */
    public ValueField<UnitDouble> d_min;
    public ValueField<UnitDouble> d_max;

    public UniformEditor(int unitType) {
        this(unitType,UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }
    
    public UniformEditor(int unitType, UnitDoubleVR range) {
        super(UniformCurve.class);
        Supplier<ValueField<UnitDouble>> fieldFactory = () -> registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unitType), range,unitType));
        d_min = fieldFactory.get();
        d_max = fieldFactory.get();
        GridBagHelper gb = new GridBagHelper(this,false);
        gb.addRow(new Object[] { Intl.intl("Min:"),d_min, Intl.intl("Max:"),d_max });
        gb.finalizeRows();
    }
    
    @Override
    public void add(GridBagHelper gb) {
        gb.add(new Object[]{this,1.0});
    }
    
    @Override
    public UniformCurve saveValue() {
        return new UniformCurve(d_min.getValue(),d_max.getValue());
    }
    
    @Override
    public void loadValue(UniformCurve uc) {
        d_min.setValue(uc.getMin());
        d_max.setValue(uc.getMax());
    }

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn,allowModify))
			return false;
		
		UnitDouble min = d_min.getValue();
		UnitDouble max = d_max.getValue();
		// Both bounds are read in min's own unit, so like numbers are compared even if the fields
		// hold different units. For example, min 5 and max 2 in that unit fail because 5 > 2,
		// while equal values pass.
		Unit u = min.getUnit();
		double v1 = min.getValue(u);
		double v2 = max.getValue(u);
		if( v1 > v2) {
			if( showWarn )
				EditValDlg.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
			return false;
		}
		
		return true;
	}
    
};
