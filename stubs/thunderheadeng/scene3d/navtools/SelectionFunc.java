// Small replacement of the vendor class thunderheadeng.scene3d.navtools.SelectionFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;

/** Selects: a click picks what is under the cursor, a drag picks what is inside the dragged box. */
public class SelectionFunc extends AToolFunction<CursorTool> {
    private final GeomPicker d_picker;
    private final ISelectionLogic d_logic;
    private Point2d d_press, d_last;
    private MouseEvent d_pressEvent;

    public SelectionFunc(GeomPicker picker, ISelectionLogic logic) {
        d_picker = picker;
        d_logic = logic;
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getDefaultCursor();
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_press = d_last = new Point2d(e.getX(), e.getY());
        d_pressEvent = e;
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        if (d_press == null)
            return;
        d_last = new Point2d(e.getX(), e.getY());
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if (d_press == null)
            return;
        Point2d p = new Point2d(e.getX(), e.getY());
        // the popup trigger (the press on some systems, the release on others) asks for the menu
        select(tool, d_pressEvent.isPopupTrigger() ? d_pressEvent : e, d_press, CursorTool.aboveTolerance(0, d_press, p) ? p : null);
        d_press = d_last = null;
        tool.repaintSurface();
    }

    /** Selects at p1, or in the box p1-p2 when p2 is given. */
    void select(CursorTool tool, MouseEvent e, Point2d p1, Point2d p2) {
        if (d_logic == null)
            return;
        if (p2 == null)
            d_logic.selectSingle(tool, e, p1, d_picker);
        else
            d_logic.selectMultiple(tool, e, p1, p2, d_picker);
    }

    @Override
    public boolean cancel(CursorTool tool) {
        boolean was = d_press != null;
        d_press = d_last = null;
        return was;
    }

    @Override
    public boolean isActive(CursorTool tool) {
        return d_press != null;
    }
}
