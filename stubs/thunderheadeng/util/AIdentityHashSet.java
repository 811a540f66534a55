// Helper of the small replacement of the vendor identity sets (thunderheadeng.util), written from their callers.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/** A set whose members are compared by identity (==): the keys of an identity map. */
abstract class AIdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient Map<T, Boolean> d_map;

    AIdentityHashSet(Map<T, Boolean> map) {
        d_map = map;
    }

    /** an empty map, comparing its keys by identity, for expectedSize keys */
    abstract Map<T, Boolean> newMap(int expectedSize);

    @Override
    public boolean add(T t) {
        return d_map.put(t, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AIdentityHashSet<T> clone() {
        try {
            AIdentityHashSet<T> c = (AIdentityHashSet<T>) super.clone();
            c.d_map = newMap(d_map.size());
            c.d_map.putAll(d_map);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (T t : d_map.keySet())
            out.writeObject(t);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        d_map = newMap(n);
        for (int i = 0; i < n; i++)
            add((T) in.readObject());
    }
}
