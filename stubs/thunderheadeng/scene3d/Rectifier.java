// Small replacement of the vendor class thunderheadeng.scene3d.Rectifier, written from its callers.
package thunderheadeng.scene3d;

import java.io.Serializable;
import javax.swing.*;

public class Rectifier {
}
