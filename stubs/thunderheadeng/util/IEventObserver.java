// Small replacement of the vendor interface thunderheadeng.util.IEventObserver, written from its callers.
package thunderheadeng.util;

/** Receives each batch of events of an {@link Events} it observes. */
public interface IEventObserver {
    void update(Events events);
}
