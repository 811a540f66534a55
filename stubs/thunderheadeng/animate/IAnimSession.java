// Small replacement of the vendor class thunderheadeng.animate.IAnimSession, written from its callers.
package thunderheadeng.animate;

import java.io.Serializable;
import javax.swing.*;

public interface IAnimSession {
}
