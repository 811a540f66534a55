// Small replacement of the vendor class thunderheadeng.util.RWProp, written from its callers.
package thunderheadeng.util;

/** A readable and writable property. */
public class RWProp<T> extends RProp<T> {
    private static final long serialVersionUID = 1L;

    public RWProp(Object key, T defVal) {
        super(key, defVal);
    }

    public RWProp(Object key, Class<T> type) {
        super(key, type);
    }
}
