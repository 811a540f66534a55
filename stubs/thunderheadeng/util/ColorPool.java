// Small replacement of the vendor class thunderheadeng.util.ColorPool, written from its callers.
package thunderheadeng.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/** Shares one instance among equal colors. */
public class ColorPool {
    private static final Map<Color, Color> s_pool = new HashMap<>();

    public static synchronized Color get(Color c) {
        if (c == null)
            return null;
        Color existing = s_pool.putIfAbsent(c, c);
        return existing == null ? c : existing;
    }
}
