/*
 * Two-point wall tool that builds status text for the first point, and for the second point with
 * the wall's length. It passes tolerance mode 0 to ANewTwoPointTool. Holding Shift makes the
 * builder's width negative and releasing it makes the width positive again.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.mv.ModelView;

public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder> {

    public NewWallSubTool(ModelView mv) {
        super(mv);
    }

    @Override
    protected int getTolMode() 
    {
        return 0;
    }

    @Override
    protected String getShapeName() 
    {
        return Intl.intl("Wall");
    }
    
    @Override
    protected String getOnePointMessage(Point3d p1) 
    {
        if(p1 != null)
        {
            return String.format(Intl.intl("Wall - First point: %s"), toString(p1));
        }
        else
        {
            return "";
        }
    }

    @Override
    protected String getTwoPointMessage(Point3d p1, Point3d p2) 
    {
        if(p1 != null && p2 != null)
        {
            // Length is the 3D distance between the points; for example, (0,0,0) to (3,4,0) gives
            // 5.
            final double width = p2.distance(p1);
            return String.format(Intl.intl("Wall - Second point: %s - length=%s"),
                    toString(p2), toString(width));
        }
        else
        {
            return "";
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Repainting is paused across the base handling and the width change, and
        // resumeRepaint(true) then shows both together.
        pauseRepaint();
        super.keyPressed(e);
        // Math.abs sets the sign instead of toggling it, so auto-repeated Shift presses keep the
        // width negative.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT)
            props().setWidth(-Math.abs(props().getWidth()));
        resumeRepaint(true);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);
        if (e.getKeyCode() == KeyEvent.VK_SHIFT)
            props().setWidth(Math.abs(props().getWidth()));
        resumeRepaint(true);
    }
}
