// Small replacement of the vendor class thunderheadeng.image.ImageManager, written from its callers: images load and save through ImageIO.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Loads images from files (through ImageIO) and keeps one shared copy per file. */
public class ImageManager {
    private static final Map<String, SoftReference<IImage>> s_cache = new HashMap<>();

    private ImageManager() {
    }

    /** The image of a file; null when it cannot be read. */
    public static IImage getImage(String filename) {
        return getImage(filename, 4, 0);
    }

    /**
     * The image of a file with the given number of color components (3: RGB, 4: RGBA, 1: gray);
     * null when it cannot be read. Options are unused.
     */
    public static IImage getImage(String filename, int components, int options) {
        String key = new File(filename).getAbsolutePath() + "#" + components;
        synchronized (s_cache) {
            SoftReference<IImage> ref = s_cache.get(key);
            IImage img = ref == null ? null : ref.get();
            if (img != null)
                return img;
        }
        BufferedImage bimg;
        try {
            bimg = ImageIO.read(new File(filename));
        } catch (IOException e) {
            return null;
        }
        if (bimg == null)
            return null;
        IImage img = new Image(filename, convert(bimg, components));
        synchronized (s_cache) {
            s_cache.put(key, new SoftReference<>(img));
        }
        return img;
    }

    private static BufferedImage convert(BufferedImage src, int components) {
        int type = components == 1 ? BufferedImage.TYPE_BYTE_GRAY
                : components == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        if (src.getType() == type)
            return src;
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), type);
        java.awt.Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    /** The shared copy of an image: the cached image of its file when it holds the same pixels. */
    static IImage cache(IImage img) {
        if (img == null || img.getFilename() == null)
            return img;
        String key = new File(img.getFilename()).getAbsolutePath() + "#cached";
        synchronized (s_cache) {
            SoftReference<IImage> ref = s_cache.get(key);
            IImage cached = ref == null ? null : ref.get();
            if (cached != null && new HashableImage(cached).equals(img))
                return cached;
            s_cache.put(key, new SoftReference<>(img));
        }
        return img;
    }

    /** Writes pixels to a file in the format its extension names (png when unknown). */
    static boolean save(BufferedImage img, String filename) {
        if (img == null)
            return false;
        String name = filename.toLowerCase();
        int dot = name.lastIndexOf('.');
        String fmt = dot < 0 ? "png" : name.substring(dot + 1);
        if (fmt.equals("jpeg"))
            fmt = "jpg";
        try {
            if (fmt.equals("jpg") && img.getColorModel().hasAlpha())
                img = convert(img, 3);
            if (!ImageIO.write(img, fmt, new File(filename)))
                return ImageIO.write(img, "png", new File(filename));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
