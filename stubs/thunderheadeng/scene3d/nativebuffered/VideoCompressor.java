// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.VideoCompressor): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;

import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;
import thunderheadeng.video.IVideoCompressor;

/** A native video codec, named by its key, with its settings. */
public class VideoCompressor implements IVideoCompressor {
    private final int d_key;
    private final Map<Object, Object> d_values = new HashMap<>();

    public VideoCompressor(int key, String description, boolean uncompressed) {
        d_key = key;
        d_values.put(DESCRIPTION.key, description);
        d_values.put(UNCOMPRESSED.key, uncompressed);
    }

    public int getKey() {
        return d_key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(RProp<T> prop) {
        return d_values.containsKey(prop.key) ? (T) d_values.get(prop.key) : prop.defVal;
    }

    @Override
    public <T> void set(RWProp<T> prop, T value) {
        d_values.put(prop.key, value);
    }

    @Override
    public boolean isSupported(RProp<?> prop) {
        return prop == DESCRIPTION || prop == UNCOMPRESSED || d_values.containsKey(prop.key);
    }

    @Override
    public String toString() {
        return get(DESCRIPTION);
    }
}
