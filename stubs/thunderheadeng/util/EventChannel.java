// Small replacement of the vendor class thunderheadeng.util.EventChannel, written from its callers.
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The events of one batch for the objects of one class. */
public class EventChannel<T> extends AEventRec<T> {
    /** The change key of a general change, one that no more specific key describes. */
    public static final Object EVT_GENERAL = new Object() {
        @Override
        public String toString() {
            return "EVT_GENERAL";
        }
    };

    private final Class<T> d_type;
    final Set<T> d_added = new LinkedIdentityHashSet<>();
    final Set<T> d_removed = new LinkedIdentityHashSet<>();
    final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

    public EventChannel(Class<T> type) {
        d_type = type;
    }

    /** The class of the objects of this channel. */
    public Class<T> getObjectType() {
        return d_type;
    }

    void added(T obj) {
        if (!d_removed.remove(obj))
            d_added.add(obj);
    }

    void removed(T obj) {
        d_changed.remove(obj);
        if (!d_added.remove(obj))
            d_removed.add(obj);
    }

    void changed(T obj, Object... changes) {
        Set<Object> c = d_changed.get(obj);
        if (c == null)
            d_changed.put(obj, c = new LinkedHashSet<>());
        if (changes.length == 0)
            c.add(EVT_GENERAL);
        else
            Collections.addAll(c, changes);
    }

    @Override
    public Set<T> getAddedObjs() {
        return Collections.unmodifiableSet(d_added);
    }

    @Override
    public Set<T> getRemovedObjs() {
        return Collections.unmodifiableSet(d_removed);
    }

    @Override
    protected Map<? extends T, Set<Object>> getChangeMap() {
        return d_changed;
    }

    @Override
    public String toString() {
        return "EventChannel[" + (d_type == null ? "?" : d_type.getSimpleName()) + ": added " + d_added.size()
            + ", removed " + d_removed.size() + ", changed " + d_changed.size() + "]";
    }
}
