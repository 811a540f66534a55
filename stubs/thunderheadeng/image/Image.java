// Small replacement of the vendor class thunderheadeng.image.Image, written from its callers: images load and save through ImageIO.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

/** An image read from a file; saved in models with its pixels (PNG). */
public class Image implements IImage {
    private static final long serialVersionUID = 1L;

    private final String d_filename;
    private transient BufferedImage d_image;

    public Image(String filename, BufferedImage image) {
        d_filename = filename;
        d_image = image;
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
