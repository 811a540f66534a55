// Small replacement of the vendor class thunderheadeng.scene3d.geom.IPropsSrc, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import javax.swing.*;

public interface IPropsSrc extends Serializable {
}
