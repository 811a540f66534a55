// Small replacement of the vendor class thunderheadeng.scene3d.tools.MouseHistory, written from its callers.
package thunderheadeng.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;

/**
 * The points a tool has been given by the mouse: the committed ones (a click, or the end of a
 * drag) and the one following the cursor, with undo and redo of committed points.
 */
public class MouseHistory {
    /** One point: where it is, the snap it came from, and how it was made. */
    public static class Point {
        public final Point3d p;
        public final SnapInfo snap;
        /** It lies on geometry (not only on a constraint). */
        public final boolean snapped;
        /** It was placed by dragging. */
        public final boolean dragged;

        public Point(Point3d p, SnapInfo snap, boolean snapped, boolean dragged) {
            this.p = new Point3d(p);
            this.snap = snap;
            this.snapped = snapped;
            this.dragged = dragged;
        }
    }

    /** Hears of points added or changed. */
    public interface IListener {
        void pointAdded(MouseHistory history, Point p);
    }

    private final List<Point> d_committed = new ArrayList<>();
    private final Deque<Point> d_redo = new ArrayDeque<>();
    private final List<IListener> d_listeners = new CopyOnWriteArrayList<>();
    private Point d_floating;
    private boolean d_duplicatesAllowed = true;
    private boolean d_pressed;

    public void setDuplicatesAllowed(boolean allowed) {
        d_duplicatesAllowed = allowed;
    }

    public void addListener(IListener l) {
        d_listeners.add(l);
    }

    private void fire(Point p) {
        for (IListener l : d_listeners)
            l.pointAdded(this, p);
    }

    private static Point toPoint(SnapInfo si, boolean dragged) {
        Point3d loc = si.getFinalSnapLocation();
        if (loc == null)
            return null;
        return new Point(loc, si, !si.snaps.isEmpty(), dragged);
    }

    private boolean isDuplicate(Point p) {
        if (d_duplicatesAllowed || d_committed.isEmpty())
            return false;
        return d_committed.get(d_committed.size() - 1).p.epsilonEquals(p.p, 1e-9);
    }

    private void commit(Point p) {
        if (p == null || isDuplicate(p))
            return;
        d_committed.add(p);
        d_redo.clear();
        d_floating = null;
        fire(p);
    }

    /** The committed points followed by the point under the cursor. */
    public Deque<Point> getHistory() {
        Deque<Point> d = new ArrayDeque<>(d_committed);
        if (d_floating != null)
            d.add(d_floating);
        return d;
    }

    public List<Point> getCommittedHistory() {
        return new ArrayList<>(d_committed);
    }

    public int committedSize() {
        return d_committed.size();
    }

    /** The locations of the committed points and of the point under the cursor. */
    public List<Point3d> getAllPoints() {
        List<Point3d> l = new ArrayList<>();
        for (Point p : getHistory())
            l.add(new Point3d(p.p));
        return l;
    }

    public void reset() {
        d_committed.clear();
        d_redo.clear();
        d_floating = null;
        d_pressed = false;
    }

    public void mouseMoved(CursorTool tool, MouseEvent e, SnapInfo si) {
        if (d_committed.isEmpty())
            return;
        d_floating = toPoint(si, false);
        if (d_floating != null)
            fire(d_floating);
    }

    public void mousePressed(CursorTool tool, MouseEvent e, SnapInfo si) {
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        d_pressed = true;
        commit(toPoint(si, false));
    }

    public void mouseDragged(CursorTool tool, MouseEvent e, SnapInfo si) {
        if (!d_pressed || !tool.dragAboveTolerance(0))
            return;
        d_floating = toPoint(si, true);
        if (d_floating != null)
            fire(d_floating);
    }

    public void mouseReleased(CursorTool tool, MouseEvent e, SnapInfo si) {
        if (e.getButton() != MouseEvent.BUTTON1 || !d_pressed)
            return;
        d_pressed = false;
        if (tool.dragAboveTolerance(0))
            commit(toPoint(si, true));
    }

    public boolean isUndoAvailable() {
        return !d_committed.isEmpty();
    }

    public boolean isRedoAvailable() {
        return !d_redo.isEmpty();
    }

    public void undo() {
        if (d_committed.isEmpty())
            return;
        d_redo.push(d_committed.remove(d_committed.size() - 1));
        d_floating = null;
        fire(null);
    }

    public void redo() {
        if (d_redo.isEmpty())
            return;
        Point p = d_redo.pop();
        d_committed.add(p);
        fire(p);
    }
}
