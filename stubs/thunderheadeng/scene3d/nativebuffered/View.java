// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.View, written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.swing.*;

public class View {
}
