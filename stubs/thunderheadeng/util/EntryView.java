// Helper of the small replacement of the vendor maps (thunderheadeng.util), written from their callers.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** The entry set of a map that keeps its entries in a collection; removing through it removes from the map. */
final class EntryView<K, V> extends AbstractSet<Map.Entry<K, V>> {
    private final Collection<? extends Map.Entry<K, V>> d_entries;

    EntryView(Collection<? extends Map.Entry<K, V>> entries) {
        d_entries = entries;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        Iterator<? extends Map.Entry<K, V>> it = d_entries.iterator();
        return new Iterator<Map.Entry<K, V>>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                return it.next();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    @Override
    public int size() {
        return d_entries.size();
    }
}
