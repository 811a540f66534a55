// Small replacement of the vendor class thunderheadeng.scene3d.navtools.AToolFunction, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.io.Serializable;
import javax.swing.*;

public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {
}
