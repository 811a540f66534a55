// Small replacement of the vendor class thunderheadeng.util.IdentityHashSet, written from its callers.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set whose members are compared by identity (==). */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient IdentityHashMap<T, Boolean> d_map;

    public IdentityHashSet() {
        d_map = new IdentityHashMap<>();
    }

    public IdentityHashSet(int expectedSize) {
        d_map = new IdentityHashMap<>(Math.max(expectedSize, 1));
    }

    public IdentityHashSet(Collection<? extends T> items) {
        this(items.size());
        addAll(items);
    }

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
    public IdentityHashSet<T> clone() {
        try {
            IdentityHashSet<T> c = (IdentityHashSet<T>) super.clone();
            c.d_map = new IdentityHashMap<>(d_map);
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
        d_map = new IdentityHashMap<>(Math.max(n, 1));
        for (int i = 0; i < n; i++)
            d_map.put((T) in.readObject(), Boolean.TRUE);
    }
}
