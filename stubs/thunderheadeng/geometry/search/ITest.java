// Small replacement of the vendor class thunderheadeng.geometry.search.ITest, written from its callers.
package thunderheadeng.geometry.search;

/** A spatial test: tells how a bounding volume lies against the searched region. */
@FunctionalInterface
public interface ITest<T> {
    Containment test(T bounds);
}
