// Small replacement of the vendor class thunderheadeng.scene3d.navtools.ManipFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.io.Serializable;
import javax.swing.*;

public class ManipFunc extends AToolFunction<CursorTool> {
}
