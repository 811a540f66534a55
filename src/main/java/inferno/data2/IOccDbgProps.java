package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * The debug values recorded for one occupant, by name.
 */
public interface IOccDbgProps
{
    /** The value stored under key, or null. */
    Serializable get(String key);
    /**
     * Tells a key that was never set apart from a get that returns null.
     */
    boolean isDefined(String key);
    void set(String key, Serializable value);
    /** Stores a value that is worked out only when it is read. */
    void setFunc(String key, Supplier<? extends Serializable> func);
}
