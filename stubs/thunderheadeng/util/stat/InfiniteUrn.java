// Small replacement of the vendor class thunderheadeng.util.stat.InfiniteUrn, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/** An urn that never runs out: each value is drawn with a probability in proportion to its weight. */
public class InfiniteUrn<T> implements IUrn<T> {
    private static final long serialVersionUID = 1L;

    /** A value and its weight. */
    public static class Entry<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        public final T value;
        public final double weight;

        public Entry(T value, double weight) {
            this.value = value;
            this.weight = weight;
        }
    }

    private final ArrayList<Entry<T>> d_entries = new ArrayList<>();

    /** An urn that always gives the value. */
    public InfiniteUrn(T value) {
        d_entries.add(new Entry<>(value, 1.0));
    }

    /** An urn of the values with their weights (weights below zero count as zero). */
    public InfiniteUrn(Map<? extends T, ? extends Number> weights) {
        for (Map.Entry<? extends T, ? extends Number> e : weights.entrySet())
            d_entries.add(new Entry<>(e.getKey(), Math.max(0, e.getValue().doubleValue())));
    }

    @Override
    public T getValue(Random rand) {
        if (d_entries.isEmpty())
            return null;
        double total = 0;
        for (Entry<T> e : d_entries)
            total += e.weight;
        if (total <= 0)
            return d_entries.get(rand.nextInt(d_entries.size())).value;
        double r = rand.nextDouble() * total;
        for (Entry<T> e : d_entries) {
            r -= e.weight;
            if (r < 0)
                return e.value;
        }
        for (int i = d_entries.size() - 1; i >= 0; i--)
            if (d_entries.get(i).weight > 0)
                return d_entries.get(i).value;
        return d_entries.get(d_entries.size() - 1).value;
    }

    @Override
    public Map<T, Double> getWeights() {
        Map<T, Double> w = new LinkedHashMap<>();
        for (Entry<T> e : d_entries)
            w.merge(e.value, e.weight, Double::sum);
        return w;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InfiniteUrn && ((InfiniteUrn<?>) obj).getWeights().equals(getWeights());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getWeights());
    }

    @Override
    public String toString() {
        return format2(String::valueOf);
    }
}
