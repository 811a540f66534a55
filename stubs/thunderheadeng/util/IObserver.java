// Small replacement of the vendor interface thunderheadeng.util.IObserver, written from its callers.
package thunderheadeng.util;

/** Told when an observed object changes. */
public interface IObserver {
    void update(IObservable source, Object arg);
}
