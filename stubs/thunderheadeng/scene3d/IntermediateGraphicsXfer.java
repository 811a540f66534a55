// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.IntermediateGraphicsXfer): holds what it is handed, draws nothing.
package thunderheadeng.scene3d;

import java.util.LinkedHashMap;
import java.util.Map;

/** Graphics resources (loaded images) shared between a dialog and the view, by key, until released. */
public class IntermediateGraphicsXfer<K> {
    private final Map<K, Object> d_resources = new LinkedHashMap<>();

    public synchronized void put(K key, Object resource) {
        d_resources.put(key, resource);
    }

    /** Frees every resource held. */
    public synchronized void release() {
        d_resources.clear();
    }
}
