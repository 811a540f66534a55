// Small replacement of the vendor class thunderheadeng.scene3d.geom.DisplayGeom, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import javax.swing.*;

public class DisplayGeom implements Serializable {
    private static final long serialVersionUID = 1L;
}
