// Small replacement of the vendor class thunderheadeng.util.ListMap, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A small map kept in a list of entries, in insertion order; lookups are linear. */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<SimpleEntry<K, V>> d_entries;

    public ListMap() {
        d_entries = new ArrayList<>(4);
    }

    public ListMap(Map<? extends K, ? extends V> map) {
        d_entries = new ArrayList<>(map.size());
        putAll(map);
    }

    private int indexOf(Object key) {
        for (int i = 0; i < d_entries.size(); i++)
            if (Objects.equals(d_entries.get(i).getKey(), key))
                return i;
        return -1;
    }

    @Override
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0)
            return d_entries.get(i).setValue(value);
        d_entries.add(new SimpleEntry<>(key, value));
        return null;
    }

    @Override
    public V get(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : d_entries.get(i).getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public V remove(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : d_entries.remove(i).getValue();
    }

    @Override
    public void clear() {
        d_entries.clear();
    }

    @Override
    public int size() {
        return d_entries.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new EntryView<>(d_entries);
    }
}
