// Small replacement of the vendor class thunderheadeng.util.TypeFilter, written from its callers.
package thunderheadeng.util;

import java.util.Arrays;

/** Accepts the objects that are instances of at least one of its classes. */
public class TypeFilter<T> extends APredicate<T> {
    private static final long serialVersionUID = 1L;

    private final Class<?>[] d_types;

    public TypeFilter(Class<?>... types) {
        d_types = types.clone();
    }

    @Override
    public boolean test(T t) {
        for (Class<?> c : d_types)
            if (c.isInstance(t))
                return true;
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(d_types);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeFilter && Arrays.equals(d_types, ((TypeFilter<?>) o).d_types);
    }
}
