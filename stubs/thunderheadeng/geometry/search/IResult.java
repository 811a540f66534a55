// Small replacement of the vendor class thunderheadeng.geometry.search.IResult, written from its callers.
package thunderheadeng.geometry.search;

import java.util.concurrent.CancellationException;

/** Receives the objects a spatial search finds, with how they lie against the test region. */
@FunctionalInterface
public interface IResult<T> {
    void mark(T obj, Containment ctmt);

    /** Called during long searches; throws to cancel the search. */
    default void validate() throws CancellationException {}
}
