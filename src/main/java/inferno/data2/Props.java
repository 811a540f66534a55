package inferno.data2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Debug values recorded per occupant (by occupant id) while the debug view is open.
 */
public class Props implements IProps
{
    private final Map<Integer, OccProps> d_props = new HashMap<>();

    @Override
    public boolean isNull()
    {
        return false;
    }

    @Override
    public synchronized IOccDbgProps getProps(Occupant occ)
    {
        return d_props.computeIfAbsent(occ.id, id -> new OccProps());
    }

    private static class OccProps implements IOccDbgProps
    {
        private final Map<String, Object> d_values = new HashMap<>();

        @Override
        public synchronized Serializable get(String key)
        {
            Object val = d_values.get(key);
            if (val instanceof Supplier) return (Serializable) ((Supplier<?>) val).get();
            return (Serializable) val;
        }

        @Override
        public synchronized boolean isDefined(String key)
        {
            return d_values.containsKey(key) && d_values.get(key) != null;
        }

        @Override
        public synchronized void set(String key, Serializable value)
        {
            d_values.put(key, value);
        }

        @Override
        public synchronized void setFunc(String key, Supplier<? extends Serializable> func)
        {
            d_values.put(key, func);
        }
    }
}
