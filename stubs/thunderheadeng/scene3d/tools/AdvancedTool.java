// Small replacement of the vendor class thunderheadeng.scene3d.tools.AdvancedTool, written from its callers.
package thunderheadeng.scene3d.tools;

import java.io.Serializable;
import javax.swing.*;
import thunderheadeng.scene3d.navtools.CursorTool;

public class AdvancedTool extends CursorTool implements IAdvancedTool {
}
