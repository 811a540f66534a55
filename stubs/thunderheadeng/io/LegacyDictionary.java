// Small replacement of the vendor class thunderheadeng.io.LegacyDictionary, written from its callers.
package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps class names found in old saved files to the classes that now read them. An entry added for
 * version v applies to files of version v and older; of several entries for one name, the one of
 * the lowest version that still applies wins.
 */
public class LegacyDictionary {
    private final int d_fileVersion;
    private final Map<String, TreeMap<Integer, Class<?>>> d_classes = new HashMap<>();

    /** @param fileVersion the version of the file being read */
    public LegacyDictionary(int fileVersion) {
        d_fileVersion = fileVersion;
    }

    public void addLegClass(int version, String legacyName, Class<?> clazz) {
        d_classes.computeIfAbsent(legacyName, k -> new TreeMap<>()).put(version, clazz);
    }

    /** The class to read legacyName with in this file, or null if the name needs no mapping. */
    public Class<?> resolveClass(String legacyName) {
        TreeMap<Integer, Class<?>> byVersion = d_classes.get(legacyName);
        if (byVersion == null)
            return null;
        Map.Entry<Integer, Class<?>> e = byVersion.ceilingEntry(d_fileVersion);
        return e == null ? null : e.getValue();
    }
}
