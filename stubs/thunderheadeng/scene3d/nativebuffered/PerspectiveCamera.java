// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.PerspectiveCamera, written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.swing.*;

public class PerspectiveCamera extends Camera {
}
