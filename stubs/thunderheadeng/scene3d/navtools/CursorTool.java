// Small replacement of the vendor class thunderheadeng.scene3d.navtools.CursorTool, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.io.Serializable;
import javax.swing.*;
import thunderheadeng.gui.tool.Tool;

public class CursorTool implements Tool {
}
