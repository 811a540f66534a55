// Small replacement of the vendor class thunderheadeng.util.LinkedIdentityHashSet, written from its callers.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** A set whose members are compared by identity (==) and kept in insertion order. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient LinkedHashMap<IdKey, T> d_map;

    public LinkedIdentityHashSet() {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashSet(int expectedSize) {
        d_map = new LinkedHashMap<>(Math.max(4, expectedSize * 4 / 3 + 1));
    }

    public LinkedIdentityHashSet(Collection<? extends T> items) {
        this(items.size());
        addAll(items);
    }

    @Override
    public boolean add(T t) {
        IdKey k = new IdKey(t);
        if (d_map.containsKey(k))
            return false;
        d_map.put(k, t);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(new IdKey(o));
    }

    @Override
    public boolean remove(Object o) {
        IdKey k = new IdKey(o);
        if (!d_map.containsKey(k))
            return false;
        d_map.remove(k);
        return true;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return d_map.values().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public LinkedIdentityHashSet<T> clone() {
        try {
            LinkedIdentityHashSet<T> c = (LinkedIdentityHashSet<T>) super.clone();
            c.d_map = new LinkedHashMap<>(d_map);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (T t : d_map.values())
            out.writeObject(t);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        d_map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++)
            add((T) in.readObject());
    }
}
