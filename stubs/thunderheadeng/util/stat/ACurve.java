// Helper of the small replacement of the vendor distributions in thunderheadeng.util.stat, written from their callers.
package thunderheadeng.util.stat;

import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** Shared parts of the curves: formatting of values in display units. */
public abstract class ACurve implements ICurve {
    private static final long serialVersionUID = 1L;

    static String fmt(UnitDouble v, UnaryOperator<Unit> getDisplayUnit) {
        if (v == null)
            return "null";
        Unit u = getDisplayUnit == null ? v.getUnit() : getDisplayUnit.apply(v.getUnit());
        return Global.format(v, u == null ? v.getUnit() : u, 3);
    }

    static UnitDouble make(double v, UnitDouble ref) {
        return new UnitDouble(v, ref.getUnit());
    }

    @Override
    public String toString() {
        return format(null);
    }
}
