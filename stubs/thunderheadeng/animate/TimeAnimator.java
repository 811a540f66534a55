// Small replacement of the vendor class thunderheadeng.animate.TimeAnimator, written from its callers.
package thunderheadeng.animate;

import java.io.Serializable;
import javax.swing.*;

public class TimeAnimator implements IAnimator {
}
