// Small replacement of the vendor class thunderheadeng.scene3d.geom.UniformProps, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import javax.swing.*;

public class UniformProps implements IPropsSrc {
}
