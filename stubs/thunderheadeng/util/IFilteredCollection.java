// Small replacement of the vendor interface thunderheadeng.util.IFilteredCollection, written from its callers.
package thunderheadeng.util;

import java.util.Set;

/** A live view of the members of a collection that pass a filter, in their order. */
public interface IFilteredCollection<T> extends Set<T> {
    /** True if every member of the underlying collection passes the filter. */
    boolean isExclusive();
}
