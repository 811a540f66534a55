// Small replacement of the vendor class thunderheadeng.gui.DecoratedIcon, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon with a small decoration icon drawn over one of its corners. */
public class DecoratedIcon implements Icon {

    /** Corners: bits of left(0)/right(1) and top(0)/bottom(2). */
    public static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_LEFT = 2, BOTTOM_RIGHT = 3;

    private final Icon d_base;
    private final Icon d_decoration;
    private final int d_corner;

    /** @param corner {@link #TOP_LEFT}, {@link #TOP_RIGHT}, {@link #BOTTOM_LEFT} or {@link #BOTTOM_RIGHT} */
    public DecoratedIcon(Icon base, Icon decoration, int corner) {
        d_base = base;
        d_decoration = decoration;
        d_corner = corner;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        d_base.paintIcon(c, g, x, y);
        if (d_decoration == null)
            return;
        int dx = (d_corner & 1) != 0 ? getIconWidth() - d_decoration.getIconWidth() : 0;
        int dy = (d_corner & 2) != 0 ? getIconHeight() - d_decoration.getIconHeight() : 0;
        d_decoration.paintIcon(c, g, x + dx, y + dy);
    }

    @Override
    public int getIconWidth() {
        return d_base.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return d_base.getIconHeight();
    }
}
