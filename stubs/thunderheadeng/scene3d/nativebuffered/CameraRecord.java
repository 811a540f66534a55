// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.CameraRecord, written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.swing.*;

public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;
}
