// Small replacement of the vendor class thunderheadeng.gui.GridBagHelper, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * Lays out a container row by row with a {@link GridBagLayout}. Each row is a list of items:
 * components, or strings (made into labels), each followed by optional modifiers that apply to it:
 * a Double (horizontal weight), a double[] {weightx, weighty}, an Integer (grid width, 0 or
 * {@link #REMAINING} = rest of the row), an int[] {width, height}, a {@link Fill} or an {@link Anchor}.
 */
public class GridBagHelper {

    /** Grid width that takes the rest of the row. */
    public static final int REMAINING = GridBagConstraints.REMAINDER;
    private static final int INDENT = 16;

    public enum Fill {
        NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL),
        VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);
        public final int value;
        Fill(int v) { value = v; }
    }

    public enum Anchor {
        CENTER(GridBagConstraints.CENTER), LEFT(GridBagConstraints.WEST), TOP(GridBagConstraints.NORTH),
        TOP_LEFT(GridBagConstraints.NORTHWEST);
        public final int value;
        Anchor(int v) { value = v; }
    }

    /** Space between rows and between columns, in pixels. */
    public int rowSpace = 4;
    public int colSpace = 6;
    /** Fill used for components that don't give their own. */
    public Fill fill = null;

    private final Container d_panel;
    private int d_row = 0;
    private int d_col = 0;
    private int d_indent = 0;
    private boolean d_hasWeightX = false;
    private List<Component> d_group;
    private final java.util.Deque<int[]> d_spacings = new java.util.ArrayDeque<>();

    public GridBagHelper(Container panel) {
        this(panel, true);
    }

    public GridBagHelper(Container panel, boolean border) {
        d_panel = panel;
        panel.setLayout(new GridBagLayout());
        if (border)
            addBorder();
    }

    public GridBagHelper(Container panel, boolean border, int colSpace, int rowSpace) {
        this(panel, border);
        this.colSpace = colSpace;
        this.rowSpace = rowSpace;
    }

    public Container getPanel() {
        return d_panel;
    }

    /** Index of the row being filled (the number of rows done so far). */
    public int getCurrentRow() {
        return d_row;
    }

    public void addBorder() {
        if (d_panel instanceof JComponent)
            ((JComponent) d_panel).setBorder(new EmptyBorder(6, 6, 6, 6));
    }

    /** Sets the column and row spacing until the matching {@link #popSpacing()}. */
    public void pushSpacing(int colSpace, int rowSpace) {
        d_spacings.push(new int[] { this.colSpace, this.rowSpace });
        this.colSpace = colSpace;
        this.rowSpace = rowSpace;
    }

    public void popSpacing() {
        if (d_spacings.isEmpty())
            return;
        int[] s = d_spacings.pop();
        colSpace = s[0];
        rowSpace = s[1];
    }

    public void indent() {
        d_indent++;
    }

    public void unindent() {
        if (d_indent > 0)
            d_indent--;
    }

    /** Adds items to the current row without ending it. */
    public void add(Object... items) {
        int i = 0;
        while (i < items.length) {
            Object item = items[i++];
            Component comp;
            if (item instanceof Component)
                comp = (Component) item;
            else if (item instanceof String)
                comp = new guiLabel((String) item);
            else if (item == null)
                continue;
            else
                throw new IllegalArgumentException("Not a component: " + item);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = d_col;
            c.gridy = d_row;
            c.anchor = GridBagConstraints.WEST;
            Fill f = null;
            // modifiers that follow the component
            while (i < items.length && !(items[i] instanceof Component) && !(items[i] instanceof String)) {
                Object m = items[i++];
                if (m instanceof Double || m instanceof Float)
                    c.weightx = ((Number) m).doubleValue();
                else if (m instanceof double[] w) {
                    if (w.length > 0) c.weightx = w[0];
                    if (w.length > 1) c.weighty = w[1];
                } else if (m instanceof Integer)
                    c.gridwidth = (Integer) m;
                else if (m instanceof int[] s) {
                    if (s.length > 0) c.gridwidth = s[0];
                    if (s.length > 1) c.gridheight = s[1];
                } else if (m instanceof Fill)
                    f = (Fill) m;
                else if (m instanceof Anchor)
                    c.anchor = ((Anchor) m).value;
            }
            if (f == null)
                f = fill;
            if (f == null)
                f = c.weighty > 0 ? (c.weightx > 0 ? Fill.BOTH : Fill.VERTICAL)
                        : (c.weightx > 0 && !(comp instanceof javax.swing.JLabel) ? Fill.HORIZONTAL : Fill.NONE);
            c.fill = f.value;
            int left = d_col == 0 ? d_indent * INDENT : colSpace;
            c.insets = new Insets(d_row == 0 ? 0 : rowSpace, left, 0, 0);
            if (c.weightx > 0)
                d_hasWeightX = true;
            addComp(comp, c);
            d_col += c.gridwidth > 0 ? c.gridwidth : 1;
        }
    }

    /** Adds items as a row of their own, with one more level of indentation. */
    public void addIdentRow(Object... items) {
        d_indent++;
        try {
            addRow(items);
        } finally {
            d_indent--;
        }
    }

    public void addRow(Object... items) {
        add(items);
        nextRow();
    }

    /** Adds a component that spans the whole row and fills it horizontally. */
    public void addFilledRow(Object item) {
        Component comp = item instanceof Component ? (Component) item : new guiLabel(String.valueOf(item));
        if (d_col > 0)
            nextRow();
        add(comp, REMAINING, 1.0, Fill.HORIZONTAL);
        nextRow();
    }

    /** Adds items in the next column; an int here is the number of rows they span. */
    public void addCol(Object... items) {
        List<Object> conv = new ArrayList<>();
        for (Object o : items)
            conv.add(o instanceof Integer ? new int[] { 1, (Integer) o } : o);
        add(conv.toArray());
    }

    public void addTitle(String title) {
        addFilledRow(new TitleSeparator(title));
    }

    public void addSeparator() {
        addFilledRow(new JSeparator());
    }

    public void nextRow() {
        if (d_col > 0)
            d_row++;
        d_col = 0;
    }

    /** Ends the layout: the space left below the rows (and right of them) stays empty. */
    public void finalizeRows() {
        nextRow();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = d_row;
        c.gridwidth = REMAINING;
        c.weighty = 1.0;
        c.weightx = d_hasWeightX ? 0 : 1.0;
        c.fill = GridBagConstraints.BOTH;
        d_panel.add(Box.createGlue(), c);
        d_row++;
    }

    /** Starts collecting the components added until {@link #endGroup()}. */
    public void beginGroup(String name) {
        d_group = new ArrayList<>();
    }

    public ComponentGroup2<Component> endGroup() {
        ComponentGroup2<Component> g = new ComponentGroup2<>(d_group == null ? List.of() : d_group);
        d_group = null;
        return g;
    }

    private void addComp(Component comp, GridBagConstraints c) {
        d_panel.add(comp, c);
        if (d_group != null)
            d_group.add(comp);
    }
}
