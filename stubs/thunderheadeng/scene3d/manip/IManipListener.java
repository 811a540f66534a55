// Small replacement of the vendor class thunderheadeng.scene3d.manip.IManipListener, written from its callers.
package thunderheadeng.scene3d.manip;

import java.io.Serializable;
import javax.swing.*;

public interface IManipListener {
}
