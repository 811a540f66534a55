// Small replacement of the vendor class thunderheadeng.util.APredicate, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Base of the serializable predicates (filters kept in models and simulation snapshots). */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public abstract boolean test(T t);
}
