// Small replacement of the vendor class thunderheadeng.scene3d.navtools.AToolFunction, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A tool function that does nothing unless its subclass says otherwise. */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {
    @Override
    public Cursor getCursor(T tool) {
        return null;
    }

    @Override
    public void mouseMoved(T tool, MouseEvent e) {
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {
    }

    @Override
    public void mouseReleased(T tool, MouseEvent e) {
    }

    @Override
    public void mouseDragged(T tool, MouseEvent e) {
    }

    @Override
    public void mouseClicked(T tool, MouseEvent e) {
    }

    @Override
    public void mouseEntered(T tool, MouseEvent e) {
    }

    @Override
    public void mouseExited(T tool, MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent e) {
    }

    @Override
    public void keyPressed(T tool, KeyEvent e) {
    }

    @Override
    public void keyReleased(T tool, KeyEvent e) {
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
        return null;
    }

    @Override
    public ISnapConstraint getSnapConstraint(T tool) {
        return null;
    }

    @Override
    public String getStatusMessage(T tool) {
        return null;
    }

    @Override
    public void activate(T tool) {
    }

    @Override
    public void deactivate(T tool) {
    }

    @Override
    public boolean cancel(T tool) {
        return false;
    }
}
