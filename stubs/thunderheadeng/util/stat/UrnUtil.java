// Small replacement of the vendor class thunderheadeng.util.stat.UrnUtil, written from its callers.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Helpers for urns. */
public class UrnUtil {

    /** The smallest, largest and weighted mean values of an urn of values with units. */
    public static class UrnStats {
        public final UnitDouble min, max, avg;

        public UrnStats(UnitDouble min, UnitDouble max, UnitDouble avg) {
            this.min = min;
            this.max = max;
            this.avg = avg;
        }
    }

    /** An urn of the values with their weights. */
    public static <T> IUrn<T> newUrn(Map<T, ? extends Number> weights) {
        return new InfiniteUrn<>(weights);
    }

    /** The value of the greatest weight (the first one on a tie); null if the urn is empty. */
    public static <T> T getDominant(IUrn<T> urn) {
        T best = null;
        double bestW = Double.NEGATIVE_INFINITY;
        for (Map.Entry<T, Double> e : urn.getWeights().entrySet())
            if (e.getValue() > bestW) {
                best = e.getKey();
                bestW = e.getValue();
            }
        return best;
    }

    /**
     * An urn of count balls with the values in proportion to their weights (largest remainders get
     * the balls left after rounding down).
     */
    public static <T> Urn<T> makeFinite(IUrn<T> urn, int count) {
        Map<T, Double> w = urn.getWeights();
        double total = 0;
        for (double d : w.values())
            total += d;
        List<T> keys = new ArrayList<>(w.keySet());
        int[] n = new int[keys.size()];
        double[] rem = new double[keys.size()];
        int used = 0;
        for (int i = 0; i < keys.size(); i++) {
            double exact = total > 0 ? count * w.get(keys.get(i)) / total : (double) count / keys.size();
            n[i] = (int) Math.floor(exact);
            rem[i] = exact - n[i];
            used += n[i];
        }
        while (used < count && !keys.isEmpty()) {
            int best = 0;
            for (int i = 1; i < rem.length; i++)
                if (rem[i] > rem[best])
                    best = i;
            n[best]++;
            rem[best] = -1;
            used++;
        }
        List<T> balls = new ArrayList<>(count);
        for (int i = 0; i < keys.size(); i++)
            for (int j = 0; j < n[i]; j++)
                balls.add(keys.get(i));
        return new Urn<>(balls);
    }

    /** The statistics of the urn's values, or the fallback's if the urn is empty. */
    public static UrnStats getUrnStats(IUrn<UnitDouble> urn, Supplier<UrnStats> fallback) {
        Map<UnitDouble, Double> w = urn.getWeights();
        UnitDouble min = null, max = null;
        double sum = 0, total = 0;
        Unit unit = null;
        for (Map.Entry<UnitDouble, Double> e : w.entrySet()) {
            UnitDouble v = e.getKey();
            if (v == null)
                continue;
            if (unit == null)
                unit = v.getUnit();
            if (min == null || v.compareTo(min) < 0)
                min = v;
            if (max == null || v.compareTo(max) > 0)
                max = v;
            sum += v.getValue(unit) * e.getValue();
            total += e.getValue();
        }
        if (min == null)
            return fallback.get();
        double avg = total > 0 ? sum / total : min.getValue(unit);
        return new UrnStats(min, max, new UnitDouble(avg, unit));
    }
}
