// Small replacement of the vendor class thunderheadeng.scene3d.navtools.ISelectionLogic, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/** What a click or a drag box selects. */
public interface ISelectionLogic {
    void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker);

    void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker);

    /** The hits under a point: the nearest hit of each object, nearest object first. */
    static Collection<IsectInfo> find(CursorTool tool, GeomPicker picker, Point2d viewPoint, IIsectFilter filter) {
        if (picker == null)
            return Collections.emptyList();
        Map<Object, IsectInfo> byObj = new LinkedHashMap<>();
        for (IsectInfo ii : picker.pick(viewPoint, filter))
            byObj.putIfAbsent(ii.obj, ii);
        return new ArrayList<>(byObj.values());
    }

    /** The objects inside the box between two points. */
    static Collection<Object> find(CursorTool tool, GeomPicker picker, Point2d viewPoint1, Point2d viewPoint2,
            IIsectFilter filter) {
        if (picker == null)
            return Collections.emptyList();
        return picker.pickBox(viewPoint1, viewPoint2, filter);
    }
}
