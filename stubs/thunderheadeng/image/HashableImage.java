// Small replacement of the vendor class thunderheadeng.image.HashableImage, written from its callers.
package thunderheadeng.image;

import java.io.Serializable;
import javax.swing.*;

public class HashableImage implements IImage {
}
