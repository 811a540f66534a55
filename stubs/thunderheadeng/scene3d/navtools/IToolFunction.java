// Small replacement of the vendor class thunderheadeng.scene3d.navtools.IToolFunction, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** The behaviour of a cursor tool: what its mouse and keys do. */
public interface IToolFunction<T extends CursorTool> {
    Cursor getCursor(T tool);

    void mouseMoved(T tool, MouseEvent e);

    void mousePressed(T tool, MouseEvent e);

    void mouseReleased(T tool, MouseEvent e);

    void mouseDragged(T tool, MouseEvent e);

    void mouseClicked(T tool, MouseEvent e);

    void mouseEntered(T tool, MouseEvent e);

    void mouseExited(T tool, MouseEvent e);

    void mouseWheelMoved(T tool, MouseWheelEvent e);

    void keyPressed(T tool, KeyEvent e);

    void keyReleased(T tool, KeyEvent e);

    /** How the tool's point snaps; null: no snapping to geometry. */
    Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);

    /** Where the tool's point may go; null: the tool's default. */
    ISnapConstraint getSnapConstraint(T tool);

    /** Text for the status bar; null for none. */
    String getStatusMessage(T tool);

    void activate(T tool);

    void deactivate(T tool);

    /** Cancels what the function is doing; true when something was cancelled. */
    boolean cancel(T tool);

    /** Whether the function is busy with a mouse gesture (a drag it owns). */
    default boolean isActive(T tool) {
        return false;
    }

    /** This function, or the first function of the given class among those it is made of. */
    default <F> Optional<F> findFunc(Class<F> type) {
        return type.isInstance(this) ? Optional.of(type.cast(this)) : Optional.empty();
    }
}
