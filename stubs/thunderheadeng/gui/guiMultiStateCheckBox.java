// Small replacement of the vendor class thunderheadeng.gui.guiMultiStateCheckBox, written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * Check box that can also show a third, mixed state (for a selection with differing values).
 * Mode 0 has the two usual states; mode 1 adds state 2, the mixed one. States: 0 unchecked,
 * 1 checked, 2 mixed. A click on a mixed box unchecks it, or checks it with
 * {@link #setCheckAfterSemi(boolean)}.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;

    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    public static final int MIXED = 2;

    private int d_mode = 0;
    private boolean d_mixed = false;
    private boolean d_checkAfterSemi = false;
    private boolean d_modified = false;

    public guiMultiStateCheckBox(String text) {
        this(text, false);
    }

    public guiMultiStateCheckBox(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> {
            d_modified = true;
            if (d_mixed) {
                d_mixed = false;
                repaint();
            }
        });
    }

    /** Mode 0: two states; mode 1: the mixed state 2 can be shown. */
    public void setMode(int mode) {
        d_mode = mode;
        if (mode == 0 && d_mixed) {
            d_mixed = false;
            repaint();
        }
    }

    public int getState() {
        return d_mixed ? MIXED : (isSelected() ? CHECKED : UNCHECKED);
    }

    public void setState(int state) {
        if (state == MIXED) {
            d_mixed = true;
            // a click from the mixed state lands on the chosen state
            getModel().setSelected(!d_checkAfterSemi);
        } else {
            d_mixed = false;
            setSelected(state == CHECKED);
        }
        repaint();
    }

    /** With true, a click on a mixed box checks it (else it unchecks it). */
    public void setCheckAfterSemi(boolean check) {
        d_checkAfterSemi = check;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (d_mixed) {
            Icon icon = UIManager.getIcon("CheckBox.icon");
            int w = icon != null ? icon.getIconWidth() : 13;
            int h = icon != null ? icon.getIconHeight() : 13;
            int x = getInsets().left;
            int y = (getHeight() - h) / 2;
            g.setColor(getBackground());
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
            g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
            g.fillRect(x + 3, y + h / 2 - 1, w - 6, 3);
        }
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
