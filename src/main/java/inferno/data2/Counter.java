package inferno.data2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A shared numeric counter that behaviors change and wait on.
 */
public class Counter implements Serializable
{
    /**
     * Objects of this class are serialized; changing its fields calls for a new version id.
     */
    private static final long serialVersionUID = 1L;

    /** The current value; changed only through {@link #apply}. */
    public volatile BigDecimal value;

    /**
     * BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 becomes exactly 0.1
     * rather than its binary expansion.
     */
    public Counter(double initValue)
    {
        this(BigDecimal.valueOf(initValue));
    }

    public Counter(BigDecimal initValue)
    {
        this.value = initValue;
    }

    /** Replaces the value by op applied to it. */
    public synchronized void apply(UnaryOperator<BigDecimal> op)
    {
        // Synchronized so two behaviors changing the value at once cannot lose an update; volatile
        // lets readers skip the lock.
        value = op.apply(value);
    }

    /** Tests the current value. */
    public boolean test(Predicate<BigDecimal> condition)
    {
        // Reads without the lock, so the result may be stale by the time the caller acts on it.
        return condition.test(value);
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
