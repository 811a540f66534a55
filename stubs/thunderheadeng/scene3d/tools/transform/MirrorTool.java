// Small replacement of the vendor class thunderheadeng.scene3d.tools.transform.MirrorTool, written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.IToolController;

/** Mirrors the selection about the vertical plane through two points. */
public class MirrorTool extends ATransformTool {
    public MirrorTool(IToolController controller, ITransformMgr xform, ModelScene toolScene,
            INativeDisplayProps dispProps, IAppHook hooks) {
        super(controller, xform, toolScene, dispProps, hooks);
    }

    @Override
    protected int pointCount() {
        return 2;
    }

    @Override
    protected void update(List<Point3d> points, Point3d cursor) {
        Point3d a = points.get(0);
        Vector3d line = new Vector3d(cursor.x - a.x, cursor.y - a.y, 0);
        if (line.lengthSquared() < 1e-18)
            return;
        Vector3d n = new Vector3d(-line.y, line.x, 0);
        n.normalize();
        setTransform(new Plane3d(n, a));
    }

    protected void setTransform(Plane3d plane) {
        d_xform.modify(i -> TransformUtil.mirror(plane));
    }
}
