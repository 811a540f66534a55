// Small replacement of the vendor class thunderheadeng.scene3d.picking.CancelObjectPicking, written from its callers.
package thunderheadeng.scene3d.picking;

import java.io.Serializable;
import javax.swing.*;

public class CancelObjectPicking extends RuntimeException {
}
