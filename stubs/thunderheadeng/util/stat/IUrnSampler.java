// Small replacement of the vendor interface thunderheadeng.util.stat.IUrnSampler, written from its callers.
package thunderheadeng.util.stat;

/** Draws the balls of an urn one after another. */
public interface IUrnSampler<T> {
    T sampleNext();
}
