// Small replacement of the vendor class thunderheadeng.image.IImage, written from its callers: images load and save through ImageIO.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/** An image with the file it came from. */
public interface IImage extends Serializable {
    String getFilename();

    /** The pixels; null when the file could not be read. */
    BufferedImage getImage();

    default boolean isValid() {
        return getImage() != null;
    }

    default int getWidth() {
        BufferedImage img = getImage();
        return img == null ? 0 : img.getWidth();
    }

    default int getHeight() {
        BufferedImage img = getImage();
        return img == null ? 0 : img.getHeight();
    }

    /** The shared copy of this image from the image cache. */
    default IImage cacheImage() {
        return ImageManager.cache(this);
    }

    /** Writes the image to a file, in the format its extension names; false on failure. */
    default boolean save(String filename, int options) {
        return ImageManager.save(getImage(), filename);
    }
}
