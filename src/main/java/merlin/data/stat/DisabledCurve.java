/*
 * Marks a value as disabled by using a NaN constant in the given unit, and displays it as a
 * localized "disabled" label; CurveUtil treats it like null.
 */
package merlin.data.stat;

import java.util.function.UnaryOperator;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public class DisabledCurve extends ConstantCurve {
    static final long serialVersionUID = 1L;

    public DisabledCurve(Unit unit) {
        super(new UnitDouble(Double.NaN,unit));
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return Intl.intl("<disabled>");
    }
}
