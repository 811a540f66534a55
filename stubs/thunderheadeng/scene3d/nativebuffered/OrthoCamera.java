// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.OrthoCamera, written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.swing.*;

public class OrthoCamera extends Camera {
}
