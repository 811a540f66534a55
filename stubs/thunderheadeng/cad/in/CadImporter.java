// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.in.CadImporter), written from its callers.
package thunderheadeng.cad.in;

import java.io.Serializable;
import javax.swing.*;

public class CadImporter {
}
