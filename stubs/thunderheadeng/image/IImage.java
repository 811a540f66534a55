// Small replacement of the vendor class thunderheadeng.image.IImage, written from its callers.
package thunderheadeng.image;

import java.io.Serializable;
import javax.swing.*;

public interface IImage {
}
