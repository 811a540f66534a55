// Small replacement of the vendor class thunderheadeng.scene3d.navtools.MultiFunc, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * The general selection function: the left button manipulates a handle when one is under the
 * cursor and selects otherwise; a right click selects too; right drags and the middle button run
 * the view functions given (orbit and pan in 3D); the wheel zooms.
 */
public class MultiFunc extends CompositeFunc<CursorTool> {
    private final IToolFunction<?> d_manip;

    public MultiFunc(IToolFunction<?> manip, IToolFunction<?> select, IToolFunction<?> right, IToolFunction<?> middle) {
        super(select, select, null, middle, right, new ZoomFunc());
        d_manip = manip;
    }

    @Override
    protected java.util.Set<IToolFunction<?>> children() {
        java.util.Set<IToolFunction<?>> s = super.children();
        if (d_manip != null)
            s.add(d_manip);
        return s;
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && d_manip != null) {
            f(d_manip).mousePressed(tool, e);
            if (f(d_manip).isActive(tool)) {
                setCurrent(d_manip);
                return;
            }
        }
        super.mousePressed(tool, e);
    }
}
