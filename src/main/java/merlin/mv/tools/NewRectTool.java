/*
 * Two-point rectangle tool that builds status text for the first corner, and for the second corner
 * with its width and height. It passes tolerance mode 1 to ANewTwoPointTool. The second
 * constructor lets callers supply their own mouse handling.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

public class NewRectTool<T extends RectBuilder> extends ANewTwoPointTool<T> {

    public NewRectTool(ModelView mv) {
        super(mv);
    }

    public NewRectTool(ModelView mv, Func<T> func) {
        super(mv, func);
    }

    @Override
    protected int getTolMode() {
        return 1;
    }

    @Override
    protected String getShapeName() 
    {
        return Intl.intl("Rectangle");
    }
    
    @Override
    protected String getOnePointMessage(Point3d p1) 
    {
        if(p1 != null)
        {
            return String.format(Intl.intl("Rectangle - First corner: %s"), toString(p1));
        }
        else
        {
            // An empty message is returned when there is no first corner.
            return "";
        }
    }

    @Override
    protected String getTwoPointMessage(Point3d p1, Point3d p2) 
    {
        if(p1 != null && p2 != null)
        {
            // Sizes are absolute axis differences, so drag direction does not matter and z is
            // ignored. For example, corners (1,2) and (4,7) give width 3 and height 5.
            final double width = Math.abs(p2.x - p1.x);
            final double height = Math.abs(p2.y - p1.y);
            return String.format(Intl.intl("Rectangle - Second corner: %1$s - width=%2$s, height=%3$s"),
                     toString(p2), toString(width), toString(height));
        }
        else
        {
            return "";
        }
    }
}
