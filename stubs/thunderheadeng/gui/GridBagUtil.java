// Small replacement of the vendor class thunderheadeng.gui.GridBagUtil, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** Adds components to a container with GridBag constraints given as plain numbers. */
public final class GridBagUtil {

    private GridBagUtil() {
    }

    /**
     * Adds comp at (x, y) spanning w by h cells, with the insets top, left, bottom, right, no
     * weight, anchored west and not filled.
     */
    public static void add(Container cont, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
            int right) {
        add(cont, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0,
                GridBagConstraints.WEST);
    }

    /** As above, with fill, weights, and anchored west. */
    public static void add(Container cont, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
            int right, int fill, double weightx, double weighty) {
        add(cont, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
    }

    /** Adds comp with every constraint given. */
    public static void add(Container cont, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
            int right, int fill, double weightx, double weighty, int anchor) {
        if (!(cont.getLayout() instanceof GridBagLayout))
            cont.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
                new Insets(top, left, bottom, right), 0, 0);
        cont.add(comp, c);
    }

    /** Adds a filler below and right of everything, taking the spare space. */
    public static void addGlue(Container cont) {
        add(cont, Box.createGlue(), 0, nextRow(cont), GridBagConstraints.REMAINDER, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1.0, 1.0);
    }

    /** Adds a filler right of everything, taking the spare width. */
    public static void addHorizontalGlue(Container cont) {
        add(cont, Box.createHorizontalGlue(), nextCol(cont), 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL,
                1.0, 0.0);
    }

    private static int nextRow(Container cont) {
        int row = 0;
        if (cont.getLayout() instanceof GridBagLayout) {
            GridBagLayout l = (GridBagLayout) cont.getLayout();
            for (Component c : cont.getComponents()) {
                GridBagConstraints gc = l.getConstraints(c);
                row = Math.max(row, gc.gridy + Math.max(1, gc.gridheight));
            }
        }
        return row;
    }

    private static int nextCol(Container cont) {
        int col = 0;
        if (cont.getLayout() instanceof GridBagLayout) {
            GridBagLayout l = (GridBagLayout) cont.getLayout();
            for (Component c : cont.getComponents()) {
                GridBagConstraints gc = l.getConstraints(c);
                col = Math.max(col, gc.gridx + Math.max(1, gc.gridwidth));
            }
        }
        return col;
    }
}
