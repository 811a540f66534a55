// Small replacement of the vendor class thunderheadeng.scene3d.navtools.SelectionFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.io.Serializable;
import javax.swing.*;

public class SelectionFunc extends AToolFunction<CursorTool> {
}
