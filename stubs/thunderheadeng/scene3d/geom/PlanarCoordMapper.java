// Small replacement of the vendor class thunderheadeng.scene3d.geom.PlanarCoordMapper, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import javax.swing.*;

public class PlanarCoordMapper implements Serializable {
    private static final long serialVersionUID = 1L;
}
