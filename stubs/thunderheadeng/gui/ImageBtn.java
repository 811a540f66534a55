// Small replacement of the vendor class thunderheadeng.gui.ImageBtn, written from its callers.
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import thunderheadeng.image.IImage;

/** Button showing a thumbnail of an image (a material texture...); it has a modified flag. */
public class ImageBtn extends JButton implements Modifiable {
    private static final long serialVersionUID = 1L;
    private static final int THUMB = 48;

    private IImage d_image;
    private boolean d_modified = false;

    public IImage getImage() {
        return d_image;
    }

    /** Shows the image (null: "None"). */
    public void setImage(IImage image) {
        d_image = image;
        BufferedImage img = image == null ? null : image.getImage();
        if (img == null) {
            setIcon(null);
            setText("None");
        } else {
            double s = (double) THUMB / Math.max(img.getWidth(), img.getHeight());
            setIcon(new ImageIcon(img.getScaledInstance(Math.max(1, (int) (img.getWidth() * s)),
                    Math.max(1, (int) (img.getHeight() * s)), Image.SCALE_SMOOTH)));
            setText(null);
        }
        setToolTipText(image == null ? null : image.getFilename());
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }
}
