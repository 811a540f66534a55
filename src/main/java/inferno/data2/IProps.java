package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

/**
 * Debug values that the engine records for each occupant while the debug view is open, for the
 * view to draw. {@link NullProps} records nothing.
 */
public interface IProps
{
    /** True if nothing is recorded. */
    boolean isNull();

    /** The values of one occupant. */
    IOccDbgProps getProps(Occupant occ);

    default void setDbg(Occupant occ, String key, Serializable value)
    {
        // With NullProps these calls do nothing, so callers need not test isNull first.
        getProps(occ).set(key, value);
    }

    default void setDbgFunc(Occupant occ, String key, Supplier<? extends Serializable> func)
    {
        getProps(occ).setFunc(key, func);
    }

    default boolean isDbgDefined(Occupant occ, String key)
    {
        return getProps(occ).isDefined(key);
    }

    default Serializable getDbgObj(Occupant occ, String key)
    {
        return getProps(occ).get(key);
    }

    default Point3d getDbgP3D(Occupant occ, String key)
    {
        Serializable val = getDbgObj(occ, key);
        // A missing value or one of another type gives null, never a ClassCastException.
        return val instanceof Point3d ? (Point3d) val : null;
    }

    default Object getDbgInt(Occupant occ, String key)
    {
        Serializable val = getDbgObj(occ, key);
        // Returns the Integer as an Object, or null for a missing value or one of another type.
        return val instanceof Integer ? val : null;
    }

    default boolean getDbgBool(Occupant occ, String key)
    {
        // Missing and non-Boolean values read as false.
        return Boolean.TRUE.equals(getDbgObj(occ, key));
    }
}
