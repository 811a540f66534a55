// Small replacement of the vendor interface thunderheadeng.util.stat.IUrn, written from its callers.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** A discrete distribution: values with weights, drawn in proportion to their weights. */
public interface IUrn<T> extends IDistributedVal<T> {
    /** The distinct values with their weights, in order. */
    Map<T, Double> getWeights();

    /** The distinct values, in order. */
    default Set<T> getUnique() {
        return new LinkedHashSet<>(getWeights().keySet());
    }

    /** Adds the distinct values to the collection and returns it. */
    default <C extends Collection<? super T>> C getUnique(C into) {
        into.addAll(getWeights().keySet());
        return into;
    }

    /** A new collection of the class holding the distinct values. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    default <C extends Collection> C getUnique(Class<C> type) {
        try {
            C c = type.getDeclaredConstructor().newInstance();
            c.addAll(getWeights().keySet());
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    default Stream<T> stream() {
        return getWeights().keySet().stream();
    }

    default void forEach(Consumer<? super T> action) {
        getWeights().keySet().forEach(action);
    }

    /** True if there is at most one distinct value. */
    default boolean isConstant() {
        return getWeights().size() <= 1;
    }

    /** The values with their shares in percent, each value shown by the formatter. */
    default String format2(Function<? super T, String> valFormat) {
        Map<T, Double> w = getWeights();
        double total = 0;
        for (double d : w.values())
            total += d;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<T, Double> e : w.entrySet()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(valFormat.apply(e.getKey()));
            if (w.size() > 1)
                sb.append(" (").append(Global.format(total > 0 ? 100 * e.getValue() / total : 0, 1)).append("%)");
        }
        return sb.toString();
    }

    /** The values with their shares, values with units shown in the units the operator gives. */
    @Override
    default String format(UnaryOperator<Unit> getDisplayUnit) {
        return format2(v -> v instanceof UnitDouble ? ACurve.fmt((UnitDouble) v, getDisplayUnit) : String.valueOf(v));
    }
}
