// Small replacement of the vendor class thunderheadeng.scene3d.tools.transform.TranslateTool, written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.util.List;
import java.util.function.IntFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.IToolController;

/** Moves the selection: from a first point to a second. */
public class TranslateTool extends ATransformTool {
    public TranslateTool(IToolController controller, ITransformMgr xform, ModelScene toolScene,
            INativeDisplayProps dispProps, IAppHook hooks) {
        super(controller, xform, toolScene, dispProps, hooks);
    }

    /** The translation of copy i (from 0): i + 1 steps of dir, so copies line up one step apart. */
    public static IntFunction<ITransform> generateTransforms(Vector3d dir) {
        Vector3d d = new Vector3d(dir);
        return i -> TransformUtil.translate(d.x * (i + 1), d.y * (i + 1), d.z * (i + 1));
    }

    @Override
    protected int pointCount() {
        return 2;
    }

    @Override
    protected void update(List<Point3d> points, Point3d cursor) {
        Vector3d dir = new Vector3d();
        dir.sub(cursor, points.get(0));
        setTransform(dir);
    }

    protected void setTransform(Vector3d dir) {
        d_xform.modify(generateTransforms(dir));
    }
}
