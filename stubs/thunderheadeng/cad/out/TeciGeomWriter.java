// Small replacement of the vendor class thunderheadeng.cad.out.TeciGeomWriter, written from its callers.
package thunderheadeng.cad.out;

import java.io.Serializable;
import javax.swing.*;

public class TeciGeomWriter {
}
