// Small replacement of the vendor class thunderheadeng.image.Image, written from its callers.
package thunderheadeng.image;

import java.io.Serializable;
import javax.swing.*;

public class Image implements IImage {
}
