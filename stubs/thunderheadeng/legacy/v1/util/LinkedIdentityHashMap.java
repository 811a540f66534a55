// Small replacement of the vendor's old serialized form thunderheadeng.legacy.v1.util.LinkedIdentityHashMap, written from its callers.
package thunderheadeng.legacy.v1.util;

/**
 * The first saved form of the linked identity map; it reads as the current map does and is
 * replaced by a current map after reading (see thunderheadeng.TeciIO).
 */
public class LinkedIdentityHashMap<K, V> extends thunderheadeng.util.LinkedIdentityHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public LinkedIdentityHashMap() {
    }
}
