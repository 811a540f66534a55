// Plain stand-in for the vendor's native video encoding (thunderheadeng.video.IVideoCompressor), written from its callers.
package thunderheadeng.video;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;

/** A video codec and its settings. */
public interface IVideoCompressor {
    RProp<String> DESCRIPTION = new RProp<>("DESCRIPTION", String.class);
    RProp<Boolean> UNCOMPRESSED = new RProp<>("UNCOMPRESSED", false);
    RWProp<UnitDouble> QUALITY = new RWProp<>("QUALITY", UnitDouble.class);
    RWProp<UnitDouble> DATARATE = new RWProp<>("DATARATE", UnitDouble.class);
    RWProp<Integer> KEYFRAME_INTERVAL = new RWProp<>("KEYFRAME_INTERVAL", Integer.class);

    <T> T get(RProp<T> prop);

    <T> void set(RWProp<T> prop, T value);

    boolean isSupported(RProp<?> prop);
}
