// Small replacement of the vendor class thunderheadeng.scene3d.tools.transform.MirrorTool, written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.io.Serializable;
import javax.swing.*;

public class MirrorTool {
}
