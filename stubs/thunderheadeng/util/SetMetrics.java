// Small replacement of the vendor class thunderheadeng.util.SetMetrics, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/** An ordered identity set of objects with queries by class (used for the selection). */
public class SetMetrics implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Chooses objects and gives them the type T. */
    public interface IFilter<T> {
        boolean accept(Object obj);
    }

    /** Chooses the instances of a class. */
    public static class DefFilter<T> implements IFilter<T>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Class<? extends T> d_type;

        public DefFilter(Class<? extends T> type) {
            d_type = type;
        }

        @Override
        public boolean accept(Object obj) {
            return d_type.isInstance(obj);
        }
    }

    private LinkedIdentityHashSet<Object> d_objs = new LinkedIdentityHashSet<>();

    public synchronized boolean add(Object obj) {
        return d_objs.add(obj);
    }

    public synchronized boolean remove(Object obj) {
        return d_objs.remove(obj);
    }

    public synchronized boolean contains(Object obj) {
        return d_objs.contains(obj);
    }

    public synchronized boolean isEmpty() {
        return d_objs.isEmpty();
    }

    /** A copy of all the objects, in order. */
    public synchronized Collection<Object> flatten() {
        return new ArrayList<>(d_objs);
    }

    private static boolean isAny(Object o, Class<?>[] types) {
        for (Class<?> c : types)
            if (c.isInstance(o))
                return true;
        return false;
    }

    /** The number of objects that are instances of at least one of the classes. */
    public synchronized int getNum(Class<?>... types) {
        int n = 0;
        for (Object o : d_objs)
            if (isAny(o, types))
                n++;
        return n;
    }

    /** The objects of the class, in order. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Set<T> filter(Class<T> type) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Object o : d_objs)
            if (type.isInstance(o))
                result.add((T) o);
        return result;
    }

    /** The objects of any of the classes, in order. */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final synchronized <T> Set<T> filter(Class<? extends T>... types) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Object o : d_objs)
            if (isAny(o, types))
                result.add((T) o);
        return result;
    }

    /** The objects the filter accepts, in order. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Set<T> filter(IFilter<T> filter) {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (Object o : d_objs)
            if (filter.accept(o))
                result.add((T) o);
        return result;
    }

    public synchronized <T> boolean isEmpty(IFilter<T> filter) {
        for (Object o : d_objs)
            if (filter.accept(o))
                return false;
        return true;
    }

    /** True if there are objects and every one is an instance of at least one of the classes. */
    public synchronized boolean isExclusive(Class<?>... types) {
        if (d_objs.isEmpty())
            return false;
        for (Object o : d_objs)
            if (!isAny(o, types))
                return false;
        return true;
    }

    /** True if an object of the class passes the test. */
    public synchronized boolean containsAny(Class<?> type, Predicate<Object> test) {
        for (Object o : d_objs)
            if (type.isInstance(o) && test.test(o))
                return true;
        return false;
    }

    @Override
    public synchronized SetMetrics clone() {
        try {
            SetMetrics c = (SetMetrics) super.clone();
            c.d_objs = d_objs.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public synchronized String toString() {
        return d_objs.toString();
    }
}
