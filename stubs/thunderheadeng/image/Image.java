// Small replacement of the vendor class thunderheadeng.image.Image, written from its callers: images load and save through ImageIO.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

import thunderheadeng.io.streamsrc.IStreamSrc;

/** An image read from a file; saved in models with its pixels (PNG). */
public class Image implements IImage {
    private static final long serialVersionUID = 1L;

    private final String d_filename;
    private transient BufferedImage d_image;

    public Image(String filename, BufferedImage image) {
        d_filename = filename;
        d_image = image;
    }

    /** Reads an image from a stream source, naming it by filename; fails when it cannot be read. */
    public static Image load(String filename, IStreamSrc src) throws IOException {
        Image img = loadUnchecked(filename, src);
        if (img == null)
            throw new IOException("Could not read image " + filename);
        return img;
    }

    /** Reads an image from a stream source; null when it cannot be read. */
    public static Image loadUnchecked(String filename, IStreamSrc src) {
        try (java.io.InputStream in = src.open()) {
            BufferedImage bimg = ImageIO.read(in);
            return bimg == null ? null : new Image(filename, bimg);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public String getFilename() {
        return d_filename;
    }

    @Override
    public BufferedImage getImage() {
        return d_image;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (d_image != null)
            ImageIO.write(d_image, "png", bytes);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        d_image = data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
    }

    @Override
    public String toString() {
        return d_filename;
    }
}
