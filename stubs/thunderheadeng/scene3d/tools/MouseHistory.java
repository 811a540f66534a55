// Small replacement of the vendor class thunderheadeng.scene3d.tools.MouseHistory, written from its callers.
package thunderheadeng.scene3d.tools;

import java.io.Serializable;
import javax.swing.*;

public class MouseHistory {
}
