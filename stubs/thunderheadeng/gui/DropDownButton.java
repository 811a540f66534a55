// Small replacement of the vendor class thunderheadeng.gui.DropDownButton, written from its callers.
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Button that performs the first of its actions; its arrow (or a right click) opens a list of
 * all of them. Null actions are left out.
 */
public class DropDownButton extends JButton {
    private static final long serialVersionUID = 1L;
    private static final int ARROW = 12;

    private final List<Action> d_actions = new ArrayList<>();
    private final int d_popupSide;

    public DropDownButton(Action... actions) {
        this(Arrays.asList(actions), SwingConstants.BOTTOM);
    }

    /** @param popupSide where the list opens: SwingConstants.BOTTOM (below) or another side (above) */
    public DropDownButton(Collection<? extends Action> actions, int popupSide) {
        d_popupSide = popupSide;
        setMargin(new Insets(2, 2, 2, 2 + ARROW));
        setAvailableActions(actions);
    }

    /** A press on the arrow (or a popup trigger) opens the list and does not arm the button. */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled()
                && (e.isPopupTrigger() || e.getX() >= getWidth() - ARROW - 2)) {
            e.consume();
            showPopup();
            return;
        }
        super.processMouseEvent(e);
    }

    /** Sets the actions offered; the first one is the button's own. */
    public void setAvailableActions(Collection<? extends Action> actions) {
        d_actions.clear();
        for (Action a : actions)
            if (a != null)
                d_actions.add(a);
        Action first = d_actions.isEmpty() ? null : d_actions.get(0);
        String tip = getToolTipText();
        setAction(first);
        setHideActionText(first != null && first.getValue(Action.SMALL_ICON) != null);
        if (first == null)
            setEnabled(false);
        if (tip != null && getToolTipText() == null)
            setToolTipText(tip);
    }

    public void updateAvailableActions(Collection<? extends Action> actions) {
        setAvailableActions(actions);
    }

    private void showPopup() {
        if (d_actions.size() < 2 && getAction() != null)
            return;
        JPopupMenu menu = new JPopupMenu();
        for (Action a : d_actions)
            menu.add(a);
        int y = d_popupSide == SwingConstants.BOTTOM ? getHeight() : -menu.getPreferredSize().height;
        menu.show(this, 0, y);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW, y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : java.awt.Color.GRAY);
        g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
    }
}
