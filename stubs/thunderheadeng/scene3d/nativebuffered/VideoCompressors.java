// Plain stand-in for the vendor's native renderer: holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.swing.*;
import thunderheadeng.video.IVideoCompressors;

public class VideoCompressors implements IVideoCompressors {
}
