// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.bim.BIMType), written from its callers.
package thunderheadeng.cad.bim;

import java.io.Serializable;
import javax.swing.*;

public enum BIMType {
    ;
}
