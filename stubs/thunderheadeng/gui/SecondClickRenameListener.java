// Small replacement of the vendor class thunderheadeng.gui.SecondClickRenameListener, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

/**
 * Starts renaming a tree row when it is clicked a second time (not double-clicked): after the
 * double-click interval, if {@link #canRename} agrees, the action of {@link #getRenameAction} runs.
 */
public class SecondClickRenameListener extends MouseAdapter {

    private static final int DELAY = 600;

    protected final JTree d_tree;
    private TreePath d_lastPath;
    private int d_lastButton;
    private Timer d_timer;

    public SecondClickRenameListener(JTree tree) {
        d_tree = tree;
    }

    /** Whether this click (the second on the same row) should start renaming. */
    protected boolean canRename(MouseEvent evt, int mouseButtonNumber, TreePath clickPath, TreePath secondClickPath) {
        return clickPath != null && clickPath.equals(secondClickPath) && evt.getClickCount() == 1
                && evt.getButton() == MouseEvent.BUTTON1 && mouseButtonNumber == evt.getButton();
    }

    /** The action that renames the row's object (null: it cannot be renamed). */
    protected Action getRenameAction(TreePath path) {
        return null;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        cancelTimer();
        TreePath path = d_tree.getPathForLocation(e.getX(), e.getY());
        if (path != null && d_lastPath != null && e.getClickCount() == 1
                && canRename(e, d_lastButton, path, d_lastPath)) {
            Action a = getRenameAction(path);
            if (a != null) {
                d_timer = new Timer(DELAY, ev -> {
                    if (path.equals(d_tree.getSelectionPath()))
                        a.actionPerformed(new ActionEvent(d_tree, ActionEvent.ACTION_PERFORMED, "rename"));
                });
                d_timer.setRepeats(false);
                d_timer.start();
            }
        }
        d_lastPath = e.getClickCount() > 1 ? null : path;
        d_lastButton = e.getButton();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getClickCount() > 1)
            cancelTimer();
    }

    private void cancelTimer() {
        if (d_timer != null) {
            d_timer.stop();
            d_timer = null;
        }
    }
}
