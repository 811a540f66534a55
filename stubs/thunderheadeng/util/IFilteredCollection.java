// Small replacement of the vendor interface thunderheadeng.util.IFilteredCollection, written from its callers.
package thunderheadeng.util;

import java.util.Collection;

/** The members of a collection that passed a filter, in their order. */
public interface IFilteredCollection<T> extends Collection<T> {
}
