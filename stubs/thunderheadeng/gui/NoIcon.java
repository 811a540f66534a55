// Small replacement of the vendor class thunderheadeng.gui.NoIcon, written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A plain rectangle of one color, standing in where there is no image. */
public class NoIcon implements Icon {

    private final Color d_color;
    private final int d_width, d_height;

    public NoIcon(Color color, int width, int height) {
        d_color = color;
        d_width = width;
        d_height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (d_color == null)
            return;
        g.setColor(d_color);
        g.fillRect(x, y, d_width, d_height);
    }

    @Override
    public int getIconWidth() {
        return d_width;
    }

    @Override
    public int getIconHeight() {
        return d_height;
    }
}
