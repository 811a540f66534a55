// Small replacement of the vendor class thunderheadeng.scene3d.geom.Texture, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import javax.swing.*;

public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;
}
