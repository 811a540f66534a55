// Plain stand-in for the vendor's native video encoding (thunderheadeng.video.IVideoCompressors), written from its callers.
package thunderheadeng.video;

import java.util.List;

/** The video codecs installed on the system, by container type. */
public interface IVideoCompressors {
    enum Type {
        AVI, WMV
    }

    List<IVideoCompressor> getCompressors(Type type);
}
