// Small replacement of the vendor class thunderheadeng.util.ListSet, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** A small set kept in a list, in insertion order; lookups are linear. */
public class ListSet<T> extends AbstractSet<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<T> d_list;

    public ListSet() {
        d_list = new ArrayList<>();
    }

    public ListSet(int capacity) {
        d_list = new ArrayList<>(capacity);
    }

    public ListSet(Collection<? extends T> items) {
        d_list = new ArrayList<>(items.size());
        addAll(items);
    }

    @Override
    public boolean add(T t) {
        if (d_list.contains(t))
            return false;
        return d_list.add(t);
    }

    @Override
    public boolean contains(Object o) {
        return d_list.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return d_list.remove(o);
    }

    @Override
    public void clear() {
        d_list.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return d_list.iterator();
    }

    @Override
    public int size() {
        return d_list.size();
    }
}
