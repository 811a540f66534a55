package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * Debug values that are thrown away: used while no debug view is open.
 */
public class NullProps implements IProps
{
    /**
     * One shared instance for all occupants: everything set is dropped, get gives null and
     * isDefined false.
     */
    private static final IOccDbgProps NONE = new IOccDbgProps()
    {
        @Override public Serializable get(String key) { return null; }
        @Override public boolean isDefined(String key) { return false; }
        @Override public void set(String key, Serializable value) {}
        @Override public void setFunc(String key, Supplier<? extends Serializable> func) {}
    };

    @Override
    public boolean isNull()
    {
        return true;
    }

    @Override
    public IOccDbgProps getProps(Occupant occ)
    {
        return NONE;
    }
}
