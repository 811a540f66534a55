// Small replacement of the vendor class thunderheadeng.scene3d.tools.IAdvancedTool, written from its callers.
package thunderheadeng.scene3d.tools;

import java.io.Serializable;
import javax.swing.*;

public interface IAdvancedTool {
}
