// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorButton, written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.Modifiable;

/**
 * Button showing a color swatch; a click opens a color chooser. Observers hear each color the
 * user picks. A null color shows as mixed (no swatch).
 */
public class ColorButton extends JButton implements Modifiable {
    private static final long serialVersionUID = 1L;

    private Color d_color = Color.WHITE;
    private boolean d_modified = false;
    private final transient Comm d_comm = new Comm();

    public ColorButton() {
        this(2);
    }

    /** @param inset space in pixels around the swatch */
    public ColorButton(int inset) {
        setIcon(new Swatch(inset));
        setFocusPainted(false);
        addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Choose Color", d_color != null ? d_color : Color.WHITE);
            if (c != null) {
                setColor(c);
                d_modified = true;
                d_comm.touch(this);
            }
        });
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        d_color = color;
        repaint();
    }

    public void addObserver(Observer o) {
        d_comm.addObserver(o);
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    private class Swatch implements Icon {
        private final int d_inset;

        Swatch(int inset) {
            d_inset = inset;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int w = getIconWidth(), h = getIconHeight();
            if (d_color != null) {
                g.setColor(isEnabled() ? d_color : d_color.darker());
                g.fillRect(x + d_inset, y + d_inset, w - 2 * d_inset, h - 2 * d_inset);
            }
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x + d_inset, y + d_inset, w - 2 * d_inset - 1, h - 2 * d_inset - 1);
        }

        @Override
        public int getIconWidth() {
            return 32;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }
    }
}
