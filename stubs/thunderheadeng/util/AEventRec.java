// Small replacement of the vendor class thunderheadeng.util.AEventRec, written from its callers.
package thunderheadeng.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Base of the event records: the queries over the added, removed and changed objects. */
public abstract class AEventRec<T> implements IEventRecord<T> {

    /** The changed objects, each with the change keys it received, in the order of the changes. */
    protected abstract Map<? extends T, Set<Object>> getChangeMap();

    @Override
    public Set<T> getChangedObjs(Object... changes) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Map.Entry<? extends T, Set<Object>> e : getChangeMap().entrySet()) {
            if (changes.length == 0) {
                result.add(e.getKey());
                continue;
            }
            for (Object c : changes)
                if (e.getValue().contains(c)) {
                    result.add(e.getKey());
                    break;
                }
        }
        return result;
    }

    @Override
    public Set<T> getChangedObjs(Predicate<Object> changeFilter) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Map.Entry<? extends T, Set<Object>> e : getChangeMap().entrySet())
            for (Object c : e.getValue())
                if (changeFilter.test(c)) {
                    result.add(e.getKey());
                    break;
                }
        return result;
    }

    @Override
    public Set<? extends T> getChangedNotOfType(Object... changes) {
        Set<T> result = new LinkedIdentityHashSet<>();
        outer:
        for (Map.Entry<? extends T, Set<Object>> e : getChangeMap().entrySet())
            for (Object c : e.getValue()) {
                boolean listed = false;
                for (Object x : changes)
                    if (x.equals(c)) {
                        listed = true;
                        break;
                    }
                if (!listed) {
                    result.add(e.getKey());
                    continue outer;
                }
            }
        return result;
    }

    @Override
    public Set<Object> getChanges(Object obj) {
        Set<Object> c = getChangeMap().get(obj);
        return c == null ? Collections.emptySet() : Collections.unmodifiableSet(c);
    }

    @Override
    public Set<Object> getChanges() {
        Set<Object> all = new java.util.LinkedHashSet<>();
        for (Set<Object> c : getChangeMap().values())
            all.addAll(c);
        return all;
    }

    @Override
    public boolean hasChangedObjs(Object... changes) {
        if (changes.length == 0)
            return !getChangeMap().isEmpty();
        for (Set<Object> objChanges : getChangeMap().values())
            for (Object c : changes)
                if (objChanges.contains(c))
                    return true;
        return false;
    }

    @Override
    public boolean containsChange(Object change) {
        for (Set<Object> objChanges : getChangeMap().values())
            if (objChanges.contains(change))
                return true;
        return false;
    }

    @Override
    public IEventRecord<T> filter(Predicate<? super T> objFilter) {
        EventChannel<T> rec = new EventChannel<>(null);
        for (T t : getAddedObjs())
            if (objFilter.test(t))
                rec.d_added.add(t);
        for (T t : getRemovedObjs())
            if (objFilter.test(t))
                rec.d_removed.add(t);
        for (Map.Entry<? extends T, Set<Object>> e : getChangeMap().entrySet())
            if (objFilter.test(e.getKey()))
                rec.d_changed.put(e.getKey(), new java.util.LinkedHashSet<>(e.getValue()));
        return rec;
    }

    @Override
    public boolean isEmpty() {
        return getAddedObjs().isEmpty() && getRemovedObjs().isEmpty() && getChangeMap().isEmpty();
    }

    @Override
    public boolean isModified() {
        return !isEmpty();
    }
}
