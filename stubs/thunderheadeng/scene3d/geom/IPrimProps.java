// Small replacement of the vendor class thunderheadeng.scene3d.geom.IPrimProps, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import javax.swing.*;

public interface IPrimProps extends Serializable {
}
