// Small replacement of the vendor class thunderheadeng.geometry.objs.FlattenIterator, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Runs through a first iterator, then through each iterator the given iterator of iterators yields. */
public class FlattenIterator<T> implements Iterator<T> {
    private final Iterator<? extends Iterator<? extends T>> d_rest;
    private Iterator<? extends T> d_cur;

    public FlattenIterator(Iterator<? extends Iterator<? extends T>> rest, Iterator<? extends T> first) {
        d_rest = rest;
        d_cur = first != null ? first : Collections.emptyIterator();
    }

    public FlattenIterator(Iterator<? extends Iterator<? extends T>> iterators) {
        this(iterators, null);
    }

    @Override
    public boolean hasNext() {
        while (!d_cur.hasNext() && d_rest.hasNext()) d_cur = d_rest.next();
        return d_cur.hasNext();
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        return d_cur.next();
    }
}
