// Small replacement of the vendor class thunderheadeng.animate.IAnimator, written from its callers.
package thunderheadeng.animate;

import java.io.Serializable;
import javax.swing.*;

public interface IAnimator {
}
