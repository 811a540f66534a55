// Small replacement of the vendor interface thunderheadeng.util.IObservable, written from its callers.
package thunderheadeng.util;

/** An object that tells its observers when it changes. */
public interface IObservable {
    void addObserver(IObserver observer);

    void removeObserver(IObserver observer);
}
