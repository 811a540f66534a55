// Small replacement of the vendor class thunderheadeng.geometry.search.CollResult, written from its callers.
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/** Search result that collects the found objects of a class that pass a filter, each once, in order found. */
public class CollResult<T, U extends T> implements IResult<T> {
    public final Collection<U> coll;
    private final Class<U> d_clazz;
    private final Predicate<? super U> d_filter;

    public CollResult(Collection<U> coll) {
        this(coll, null, null);
    }

    public CollResult(Class<U> clazz, Predicate<? super U> filter) {
        this(new ArrayList<>(), clazz, filter);
    }

    public CollResult(Collection<U> coll, Class<U> clazz) {
        this(coll, clazz, null);
    }

    public CollResult(Collection<U> coll, Class<U> clazz, Predicate<? super U> filter) {
        this.coll = coll;
        this.d_clazz = clazz;
        this.d_filter = filter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void mark(T obj, Containment ctmt) {
        if (d_clazz != null && !d_clazz.isInstance(obj)) return;
        U u = (U) obj;
        if (d_filter != null && !d_filter.test(u)) return;
        if (!coll.contains(u)) coll.add(u);
    }
}
