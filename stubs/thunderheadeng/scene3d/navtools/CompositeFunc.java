// Small replacement of the vendor class thunderheadeng.scene3d.navtools.CompositeFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.io.Serializable;
import javax.swing.*;

public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {
}
