// Small replacement of the vendor class thunderheadeng.gui.FilteredIcon, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.Icon;

/** An icon drawn through an image operation (for example grayed out). */
public class FilteredIcon implements Icon {

    private final Icon d_icon;
    private final BufferedImageOp d_op;

    public FilteredIcon(Icon icon, BufferedImageOp op) {
        d_icon = icon;
        d_op = op;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = Math.max(1, getIconWidth()), h = Math.max(1, getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = img.createGraphics();
        d_icon.paintIcon(c, ig, 0, 0);
        ig.dispose();
        g.drawImage(d_op.filter(img, null), x, y, null);
    }

    @Override
    public int getIconWidth() {
        return d_icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return d_icon.getIconHeight();
    }
}
