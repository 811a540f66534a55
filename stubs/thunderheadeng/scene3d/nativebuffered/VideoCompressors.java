// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.VideoCompressors): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

/** The codecs of the native video writer: the stand-in has none, so every list is empty. */
public class VideoCompressors implements IVideoCompressors {
    @Override
    public List<IVideoCompressor> getCompressors(Type type) {
        return new ArrayList<>();
    }
}
