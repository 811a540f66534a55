// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.Camera, written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.swing.*;

public abstract class Camera {
}
