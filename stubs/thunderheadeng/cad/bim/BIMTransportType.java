// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.bim.BIMTransportType), written from its callers.
package thunderheadeng.cad.bim;

import java.io.Serializable;
import javax.swing.*;

public enum BIMTransportType {
    ;
}
