// Small replacement of the vendor interface thunderheadeng.util.IBindable, written from its callers.
package thunderheadeng.util;

/** An object that connects itself to its sources (observers, listeners) and disconnects again. */
public interface IBindable {
    void connect();

    void disconnect();
}
