/*
 * Marks a value as automatic by using a NaN constant in the given unit. All instances of this
 * exact class are equal regardless of unit, and it displays as a localized "automatic" label.
 */
package merlin.data.stat;

import java.util.function.UnaryOperator;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public class AutoCurve extends ConstantCurve {
    private static final long serialVersionUID = 1L;

    public AutoCurve(Unit unit) {
        super(new UnitDouble(Double.NaN, unit));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Equality depends on the exact class alone, so an AutoCurve in metres equals one in
        // seconds; hashCode is therefore a fixed constant.
        if (obj == null || !obj.getClass().equals(getClass()))
            return false;
        return true;
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return Intl.intl("&lt;automatic&gt;");
    }

    @Override
    public int hashCode() {
        return -2044009681;
    }
}
