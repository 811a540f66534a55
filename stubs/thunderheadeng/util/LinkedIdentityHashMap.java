// Small replacement of the vendor class thunderheadeng.util.LinkedIdentityHashMap, written from its callers.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map whose keys are compared by identity (==) and kept in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient LinkedHashMap<IdKey, SimpleEntry<K, V>> d_map;

    public LinkedIdentityHashMap() {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashMap(int expectedSize) {
        d_map = new LinkedHashMap<>(Math.max(4, expectedSize * 4 / 3 + 1));
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> map) {
        this(map.size());
        putAll(map);
    }

    @Override
    public V put(K key, V value) {
        IdKey k = new IdKey(key);
        SimpleEntry<K, V> e = d_map.get(k);
        if (e != null)
            return e.setValue(value);
        d_map.put(k, new SimpleEntry<>(key, value));
        return null;
    }

    @Override
    public V get(Object key) {
        SimpleEntry<K, V> e = d_map.get(new IdKey(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return d_map.containsKey(new IdKey(key));
    }

    @Override
    public V remove(Object key) {
        SimpleEntry<K, V> e = d_map.remove(new IdKey(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new EntryView<>(d_map.values());
    }

    @SuppressWarnings("unchecked")
    @Override
    public LinkedIdentityHashMap<K, V> clone() {
        try {
            LinkedIdentityHashMap<K, V> c = (LinkedIdentityHashMap<K, V>) super.clone();
            c.d_map = new LinkedHashMap<>();
            for (SimpleEntry<K, V> e : d_map.values())
                c.put(e.getKey(), e.getValue());
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (SimpleEntry<K, V> e : d_map.values()) {
            out.writeObject(e.getKey());
            out.writeObject(e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        d_map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++)
            put((K) in.readObject(), (V) in.readObject());
    }
}
