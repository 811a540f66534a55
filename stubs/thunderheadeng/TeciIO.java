// Small replacement of the vendor class thunderheadeng.TeciIO, written from its callers.
package thunderheadeng;

import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the library classes of older saved files (by the library version written in the file) to
 * the classes that read their old serialized forms, and those old objects to current ones.
 */
public class TeciIO {
    private final int d_version;
    private final Map<String, Class<?>> d_legacy = new HashMap<>();

    public TeciIO(int version) {
        d_version = version;
        if (version < 2)
            d_legacy.put("thunderheadeng.util.LinkedIdentityHashMap", thunderheadeng.legacy.v1.util.LinkedIdentityHashMap.class);
        if (version < 11)
            d_legacy.put("thunderheadeng.scene3d.geom.DefMaterial", thunderheadeng.legacy.v10.scene3d.geom.DefMaterial.class);
    }

    /** The class that reads the stored class, or null to resolve it as usual. */
    public Class<?> resolveClass(ObjectStreamClass osc) {
        return d_legacy.get(osc.getName());
    }

    /** The current form of an object read in an old form (the object itself otherwise). */
    public Object resolveObject(Object obj) {
        if (obj instanceof thunderheadeng.legacy.v1.util.LinkedIdentityHashMap)
            return new thunderheadeng.util.LinkedIdentityHashMap<>((thunderheadeng.legacy.v1.util.LinkedIdentityHashMap<?, ?>) obj);
        return obj;
    }
}
