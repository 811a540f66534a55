// Small replacement of the vendor class thunderheadeng.scene3d.manip.HandleGroup, written from its callers.
package thunderheadeng.scene3d.manip;

import java.io.Serializable;
import javax.swing.*;

public class HandleGroup {
}
