package inferno.data2;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Debug values recorded per occupant while the debug view is open. They are kept in the
 * occupant's own map ({@link Occupant#dbgProps}), which the KB creates when debugging starts.
 */
public class Props implements IProps
{
    @Override
    public boolean isNull()
    {
        return false;
    }

    @Override
    public IOccDbgProps getProps(Occupant occ)
    {
        // Locking on the occupant makes the null check and the creation one step, so two callers
        // asking at once get the same map.
        synchronized (occ)
        {
            // The map is synchronized so that views made by separate calls can read and write it
            // together.
            if (occ.dbgProps == null) occ.dbgProps = Collections.synchronizedMap(new HashMap<>());
        }
        return new OccProps(occ);
    }

    /** A view of one occupant's map; values set as functions are worked out when read. */
    private static class OccProps implements IOccDbgProps
    {
        private final Occupant d_occ;

        OccProps(Occupant occ)
        {
            d_occ = occ;
        }

        @SuppressWarnings({ "rawtypes" })
        private Map map()
        {
            Map m = d_occ.dbgProps;
            // Before debugging starts there is no map, so get returns null and isDefined returns
            // false.
            return m != null ? m : Collections.emptyMap();
        }

        @Override
        public Serializable get(String key)
        {
            Object val = map().get(key);
            // A Supplier that is also Serializable is kept as a plain value; only non-serializable
            // suppliers are called when read.
            if (val instanceof Supplier && !(val instanceof Serializable)) val = ((Supplier<?>) val).get();
            return (Serializable) val;
        }

        @Override
        public boolean isDefined(String key)
        {
            return map().get(key) != null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void set(String key, Serializable value)
        {
            // Values set before the map exists are dropped, not kept for later.
            if (d_occ.dbgProps != null) map().put(key, value);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setFunc(String key, Supplier<? extends Serializable> func)
        {
            if (d_occ.dbgProps != null) map().put(key, func);
        }
    }
}
