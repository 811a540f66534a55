// Small replacement of the vendor class thunderheadeng.gui.ImageFilterToBufferedImageOp, written from its callers.
package thunderheadeng.gui;

import java.awt.image.BufferedImageOp;

public class ImageFilterToBufferedImageOp implements BufferedImageOp {
}
