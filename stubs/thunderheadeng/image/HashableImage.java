// Small replacement of the vendor class thunderheadeng.image.HashableImage, written from its callers: images load and save through ImageIO.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/** An image wrapper whose equality and hash come from its pixels. */
public class HashableImage implements IImage {
    private static final long serialVersionUID = 1L;

    private final IImage d_image;
    private transient int[] d_pixels;

    public HashableImage(IImage image) {
        d_image = image instanceof HashableImage ? ((HashableImage) image).d_image : image;
    }

    @Override
    public String getFilename() {
        return d_image.getFilename();
    }

    @Override
    public BufferedImage getImage() {
        return d_image.getImage();
    }

    private int[] pixels() {
        if (d_pixels == null) {
            BufferedImage img = getImage();
            d_pixels = img == null ? new int[0]
                    : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        }
        return d_pixels;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof IImage))
            return false;
        IImage other = (IImage) o;
        if (getWidth() != other.getWidth() || getHeight() != other.getHeight())
            return false;
        return Arrays.equals(pixels(), new HashableImage(other).pixels());
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(pixels()) + getWidth();
    }
}
