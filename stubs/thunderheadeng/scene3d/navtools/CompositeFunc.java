// Small replacement of the vendor class thunderheadeng.scene3d.navtools.CompositeFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A function made of others, chosen by mouse button: a main function (moves, keys, snapping,
 * status), one per button, and optionally one for left drags (the left button's function then
 * only gets clicks), and one for the wheel. A right click (no drag) goes to the main function
 * when the right button has a function of its own, which then only gets right drags.
 */
public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {
    protected final IToolFunction<?> d_main;
    protected final IToolFunction<?> d_left, d_leftDrag, d_middle, d_right, d_wheel;

    private IToolFunction<?> d_current;
    private MouseEvent d_pendingPress;

    public CompositeFunc(IToolFunction<?> main, IToolFunction<?> left, IToolFunction<?> leftDrag,
            IToolFunction<?> middle, IToolFunction<?> right, IToolFunction<?> wheel) {
        d_main = main;
        d_left = left;
        d_leftDrag = leftDrag;
        d_middle = middle;
        d_right = right;
        d_wheel = wheel;
    }

    @SuppressWarnings("unchecked")
    protected static IToolFunction<CursorTool> f(IToolFunction<?> func) {
        return (IToolFunction<CursorTool>) func;
    }

    protected Set<IToolFunction<?>> children() {
        Set<IToolFunction<?>> s = new LinkedHashSet<>();
        for (IToolFunction<?> c : Arrays.asList(d_main, d_left, d_leftDrag, d_middle, d_right, d_wheel))
            if (c != null)
                s.add(c);
        return s;
    }

    /** The function that gets a press of the given button. */
    protected IToolFunction<?> forButton(T tool, MouseEvent e) {
        switch (e.getButton()) {
        case MouseEvent.BUTTON1:
            return d_left;
        case MouseEvent.BUTTON2:
            return d_middle;
        case MouseEvent.BUTTON3:
            return d_right;
        default:
            return null;
        }
    }

    /** Makes func get the rest of the current mouse gesture. */
    protected void setCurrent(IToolFunction<?> func) {
        d_current = func;
        d_pendingPress = null;
    }

    /** The function the snapping, status and cursor come from now. */
    protected IToolFunction<?> focus() {
        return d_current != null ? d_current : d_main;
    }

    @Override
    public Cursor getCursor(T tool) {
        return focus() == null ? null : f(focus()).getCursor(tool);
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {
        d_pendingPress = null;
        if ((e.getButton() == MouseEvent.BUTTON1 && d_leftDrag != null)
                || (e.getButton() == MouseEvent.BUTTON3 && d_right != d_main)) {
            d_pendingPress = e;
            d_current = null;
            return;
        }
        d_current = forButton(tool, e);
        if (d_current != null)
            f(d_current).mousePressed(tool, e);
    }

    @Override
    public void mouseDragged(T tool, MouseEvent e) {
        if (d_pendingPress != null) {
            if (!CursorTool.aboveTolerance(0, new Point2d(d_pendingPress.getX(), d_pendingPress.getY()),
                    new Point2d(e.getX(), e.getY())))
                return;
            d_current = d_pendingPress.getButton() == MouseEvent.BUTTON1 ? d_leftDrag : d_right;
            if (d_current != null)
                f(d_current).mousePressed(tool, d_pendingPress);
            d_pendingPress = null;
        }
        if (d_current != null)
            f(d_current).mouseDragged(tool, e);
    }

    @Override
    public void mouseReleased(T tool, MouseEvent e) {
        if (d_pendingPress != null) {
            IToolFunction<?> click = d_pendingPress.getButton() == MouseEvent.BUTTON1 ? d_left : d_main;
            if (click != null) {
                f(click).mousePressed(tool, d_pendingPress);
                f(click).mouseReleased(tool, e);
            }
            d_pendingPress = null;
        } else if (d_current != null)
            f(d_current).mouseReleased(tool, e);
        d_current = null;
    }

    @Override
    public void mouseMoved(T tool, MouseEvent e) {
        if (d_main != null)
            f(d_main).mouseMoved(tool, e);
    }

    @Override
    public void mouseClicked(T tool, MouseEvent e) {
        if (d_main != null)
            f(d_main).mouseClicked(tool, e);
    }

    @Override
    public void mouseEntered(T tool, MouseEvent e) {
        if (d_main != null)
            f(d_main).mouseEntered(tool, e);
    }

    @Override
    public void mouseExited(T tool, MouseEvent e) {
        if (d_main != null)
            f(d_main).mouseExited(tool, e);
    }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent e) {
        IToolFunction<?> w = d_wheel != null ? d_wheel : d_main;
        if (w != null)
            f(w).mouseWheelMoved(tool, e);
    }

    @Override
    public void keyPressed(T tool, KeyEvent e) {
        if (focus() != null)
            f(focus()).keyPressed(tool, e);
    }

    @Override
    public void keyReleased(T tool, KeyEvent e) {
        if (focus() != null)
            f(focus()).keyReleased(tool, e);
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
        return focus() == null ? null : f(focus()).getSnapInfo(tool);
    }

    @Override
    public ISnapConstraint getSnapConstraint(T tool) {
        return focus() == null ? null : f(focus()).getSnapConstraint(tool);
    }

    @Override
    public String getStatusMessage(T tool) {
        return focus() == null ? null : f(focus()).getStatusMessage(tool);
    }

    @Override
    public void activate(T tool) {
        for (IToolFunction<?> c : children())
            f(c).activate(tool);
    }

    @Override
    public void deactivate(T tool) {
        d_current = null;
        d_pendingPress = null;
        for (IToolFunction<?> c : children())
            f(c).deactivate(tool);
    }

    @Override
    public boolean cancel(T tool) {
        d_pendingPress = null;
        boolean cancelled = false;
        if (d_current != null)
            cancelled = f(d_current).cancel(tool);
        else if (d_main != null)
            cancelled = f(d_main).cancel(tool);
        d_current = null;
        return cancelled;
    }

    @Override
    public boolean isActive(T tool) {
        return d_current != null || d_pendingPress != null;
    }

    @Override
    public <F> Optional<F> findFunc(Class<F> type) {
        if (type.isInstance(this))
            return Optional.of(type.cast(this));
        for (IToolFunction<?> c : children()) {
            Optional<F> o = c.findFunc(type);
            if (o.isPresent())
                return o;
        }
        return Optional.empty();
    }
}
