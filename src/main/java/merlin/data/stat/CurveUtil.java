/*
 * Converts any distributed value into one chosen curve type: constant, uniform, normal, lognormal
 * or discrete urn. Each converter returns the input unchanged when it already has the target type.
 * Null, DisabledCurve and AutoCurve inputs become zero-valued curves in the SI unit of the given
 * unitType. Other known types are converted from their statistics, and unknown types throw a
 * RuntimeException. Urn statistics come from getUrnStats, which supplies an all-zero fallback.
 */
package merlin.data.stat;

import java.util.Collections;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.LogNormCurve;

public class CurveUtil {
    public static ConstantCurve toConstantCurve(thunderheadeng.util.stat.IDistributedVal<UnitDouble> val, int unitType) {
        // DisabledCurve and AutoCurve extend ConstantCurve, so they must be caught before the
        // ConstantCurve check; otherwise their NaN values would pass through unchanged.
        if(val == null || val instanceof DisabledCurve || val instanceof AutoCurve)
            return new ConstantCurve(SIUS.newud(0, unitType));

        if(val instanceof ConstantCurve)
            return (ConstantCurve)val;

        if(val instanceof thunderheadeng.util.stat.UniformCurve) {
            thunderheadeng.util.stat.UniformCurve uc = (thunderheadeng.util.stat.UniformCurve)val;
            // The midpoint of the uniform range is used; for example, min 2 and max 6 give a
            // constant of 4.
            return new ConstantCurve(uc.getMax().add(uc.getMin()).scale(0.5));
        }

        if(val instanceof thunderheadeng.util.stat.StdNormCurve)
            return new ConstantCurve(((thunderheadeng.util.stat.StdNormCurve)val).getAvg());

        if(val instanceof LogNormCurve)
            return new ConstantCurve(((LogNormCurve)val).getAvg());

        if(val instanceof thunderheadeng.util.stat.IUrn)
            return new ConstantCurve(getUrnStats((thunderheadeng.util.stat.IUrn<UnitDouble>)val, unitType).avg);

        throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
    }

    public static thunderheadeng.util.stat.UniformCurve toUniformCurve(thunderheadeng.util.stat.IDistributedVal<UnitDouble> val, int unitType) {
        if(val == null || val instanceof DisabledCurve || val instanceof AutoCurve)
            return new thunderheadeng.util.stat.UniformCurve(SIUS.newud(0, unitType), SIUS.newud(0, unitType));

        if(val instanceof ConstantCurve)
            return new thunderheadeng.util.stat.UniformCurve(((ConstantCurve)val).getMax(), ((ConstantCurve)val).getMax());

        if(val instanceof thunderheadeng.util.stat.UniformCurve)
            return (thunderheadeng.util.stat.UniformCurve)val;

        if(val instanceof thunderheadeng.util.stat.StdNormCurve)
            return new thunderheadeng.util.stat.UniformCurve(((thunderheadeng.util.stat.StdNormCurve)val).getMin(), ((thunderheadeng.util.stat.StdNormCurve)val).getMax());

        if(val instanceof LogNormCurve)
            return new thunderheadeng.util.stat.UniformCurve(((LogNormCurve)val).getMin(), ((LogNormCurve)val).getMax());

        if(val instanceof thunderheadeng.util.stat.IUrn) {
            thunderheadeng.util.stat.UrnUtil.UrnStats urnStats = getUrnStats((thunderheadeng.util.stat.IUrn<UnitDouble>)val, unitType);
            return new thunderheadeng.util.stat.UniformCurve(urnStats.min, urnStats.max);
        }

        throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
    }

    public static thunderheadeng.util.stat.StdNormCurve toStdNormCurve(thunderheadeng.util.stat.IDistributedVal<UnitDouble> val, int unitType) {
        if(val == null || val instanceof DisabledCurve || val instanceof AutoCurve) {
            UnitDouble zero = SIUS.newud(0, unitType);
            return new thunderheadeng.util.stat.StdNormCurve(zero, zero, zero, zero);
        }

        if(val instanceof ConstantCurve)
            return new thunderheadeng.util.stat.StdNormCurve(((ConstantCurve)val).getMax(), ((ConstantCurve)val).getMax(), ((ConstantCurve)val).getMax(), SIUS.newud(0, unitType));
        if(val instanceof thunderheadeng.util.stat.UniformCurve) {
            thunderheadeng.util.stat.UniformCurve uc = (thunderheadeng.util.stat.UniformCurve)val;
            // The mean is the midpoint and the deviation is one sixth of the span, so the range
            // covers three deviations either side; for example, [2, 8] gives mean 5 and deviation
            // 1.
            return new thunderheadeng.util.stat.StdNormCurve(uc.getMin(), uc.getMax(), uc.getMax().add(uc.getMin()).scale(0.5), uc.getMax().sub(uc.getMin()).scale(1./6));
        }
        if(val instanceof thunderheadeng.util.stat.StdNormCurve)
            return (thunderheadeng.util.stat.StdNormCurve)val;
        // Lognormal parameters carry over one to one.
        if(val instanceof LogNormCurve)
            return new thunderheadeng.util.stat.StdNormCurve(((LogNormCurve)val).getMin(), ((LogNormCurve)val).getMax(), ((LogNormCurve)val).getAvg(), ((LogNormCurve)val).getStdDev());
        if(val instanceof thunderheadeng.util.stat.IUrn) {
            thunderheadeng.util.stat.UrnUtil.UrnStats urnStats = getUrnStats((thunderheadeng.util.stat.IUrn<UnitDouble>)val, unitType);
            // Like the uniform case, this uses the midpoint of min and max rather than the urn's
            // own average, and one sixth of the span.
            return new thunderheadeng.util.stat.StdNormCurve(urnStats.min, urnStats.max, urnStats.max.add(urnStats.min).scale(0.5), urnStats.max.sub(urnStats.min).scale(1./6));
        }
        throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
    }

    public static LogNormCurve toLogNormCurve(thunderheadeng.util.stat.IDistributedVal<UnitDouble> val, int unitType) {
        if(val == null || val instanceof DisabledCurve || val instanceof AutoCurve) {
            UnitDouble zero = SIUS.newud(0, unitType);
            return new LogNormCurve(zero, zero, zero, zero);
        }

        if(val instanceof ConstantCurve)
            return new LogNormCurve(((ConstantCurve)val).getMax(), ((ConstantCurve)val).getMax(), ((ConstantCurve)val).getMax(), SIUS.newud(0, unitType));
        if(val instanceof thunderheadeng.util.stat.UniformCurve) {
            thunderheadeng.util.stat.UniformCurve uc = (thunderheadeng.util.stat.UniformCurve)val;
            return new LogNormCurve(uc.getMin(), uc.getMax(), uc.getMax().add(uc.getMin()).scale(0.5), uc.getMax().sub(uc.getMin()).scale(1./6));
        }
        if(val instanceof thunderheadeng.util.stat.StdNormCurve) {
            thunderheadeng.util.stat.StdNormCurve sc = (thunderheadeng.util.stat.StdNormCurve)val;
            // Normal parameters carry over one to one.
            return new LogNormCurve(sc.getMin(), sc.getMax(), sc.getAvg(), sc.getStdDev());
        }
        if(val instanceof LogNormCurve)
            return (LogNormCurve)val;
        if(val instanceof thunderheadeng.util.stat.IUrn) {
            thunderheadeng.util.stat.UrnUtil.UrnStats urnStats = getUrnStats((thunderheadeng.util.stat.IUrn<UnitDouble>)val, unitType);
            // Same midpoint and one-sixth-span rule as for the uniform input.
            return new LogNormCurve(urnStats.min, urnStats.max, urnStats.max.add(urnStats.min).scale(0.5), urnStats.max.sub(urnStats.min).scale(1./6));
        }
        throw new RuntimeException("No conversion exists for type " + val.getClass().getName());
    }

    public static thunderheadeng.util.stat.IUrn<UnitDouble> toDiscreteCurve(thunderheadeng.util.stat.IDistributedVal<UnitDouble> val, int unit) {
        // Urns pass through unchanged. Anything else collapses to a constant and becomes a
        // single-value urn with weight 1.0; for example, uniform [2, 6] becomes {4: 1.0}, and null
        // becomes {0: 1.0}.
        if(val instanceof thunderheadeng.util.stat.IUrn)
            return (thunderheadeng.util.stat.IUrn<UnitDouble>)val;

        ConstantCurve cc = toConstantCurve(val, unit);
        return thunderheadeng.util.stat.UrnUtil.newUrn(Collections.singletonMap(cc.getAvg(), 1.0));
    }

    public static thunderheadeng.util.stat.UrnUtil.UrnStats getUrnStats(thunderheadeng.util.stat.IUrn<UnitDouble> urn, int unitType) {
        // The supplier gives all-zero statistics in the SI unit of unitType for UrnUtil to fall
        // back on.
        return thunderheadeng.util.stat.UrnUtil.getUrnStats(urn, () -> new thunderheadeng.util.stat.UrnUtil.UrnStats(SIUS.newud(0, unitType), SIUS.newud(0, unitType), SIUS.newud(0, unitType)));
    }
}
