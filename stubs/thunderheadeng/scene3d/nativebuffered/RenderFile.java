// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.RenderFile): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Off-screen rendering of a surface's layout into an image file. The stand-in renderer draws
 * nothing, so the image holds only the background.
 */
public class RenderFile {
    private static final int MAX_SIZE = 8192;

    private final RenderComponent d_comp;
    private final RenderPanel d_root = new RenderPanel();
    private int d_width = 800, d_height = 600;

    public RenderFile(RenderComponent comp) {
        d_comp = comp;
    }

    public RenderPanel getRootPanel() {
        return d_root;
    }

    public Dimension getMaximumSize() {
        return new Dimension(MAX_SIZE, MAX_SIZE);
    }

    public void setSize(int width, int height) {
        d_width = Math.max(1, Math.min(width, MAX_SIZE));
        d_height = Math.max(1, Math.min(height, MAX_SIZE));
    }

    /** Writes the image in the format the file's extension names; false when it could not be written. */
    public boolean writeFile(String filename) {
        d_root.setViewport(0, 0, d_width, d_height);
        d_root.layoutComponents();
        BufferedImage img = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(d_comp.getBackground());
        g.fillRect(0, 0, d_width, d_height);
        g.dispose();
        int dot = filename.lastIndexOf('.');
        String fmt = dot < 0 ? "png" : filename.substring(dot + 1).toLowerCase();
        if (fmt.equals("jpeg"))
            fmt = "jpg";
        try {
            return ImageIO.write(img, fmt, new File(filename)) || ImageIO.write(img, "png", new File(filename));
        } catch (IOException e) {
            return false;
        }
    }
}
