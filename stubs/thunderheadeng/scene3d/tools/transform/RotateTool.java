// Small replacement of the vendor class thunderheadeng.scene3d.tools.transform.RotateTool, written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.IToolController;

/** Rotates the selection about a vertical axis: a center, a reference direction, then the angle. */
public class RotateTool extends ATransformTool {
    /** A rotation: base point, axis, angle (radians); null or NaN parts are unchanged. */
    public static class RotInfo {
        public final Point3d base;
        public final Vector3d axis;
        public final double angle;

        public RotInfo(Point3d base, Vector3d axis, double angle) {
            this.base = base;
            this.axis = axis;
            this.angle = angle;
        }
    }

    public RotateTool(IToolController controller, ITransformMgr xform, ModelScene toolScene,
            INativeDisplayProps dispProps, IAppHook hooks) {
        super(controller, xform, toolScene, dispProps, hooks);
    }

    /** The rotation of copy i (from 0) by (i + 1) times angle (radians) about the axis through base. */
    public static IntFunction<ITransform> generateTransforms(Supplier<IDOF> dof, Point3d base, Vector3d axis,
            double angle) {
        Vector3d ax = new Vector3d(axis);
        if (ax.lengthSquared() == 0)
            ax.set(0, 0, 1);
        ax.normalize();
        return i -> {
            Matrix4d rot = new Matrix4d();
            rot.set(new AxisAngle4d(ax, angle * (i + 1)));
            Matrix4d to = new Matrix4d(), from = new Matrix4d();
            to.setIdentity();
            to.setTranslation(new Vector3d(base));
            from.setIdentity();
            from.setTranslation(new Vector3d(-base.x, -base.y, -base.z));
            Matrix4d m = new Matrix4d(to);
            m.mul(rot);
            m.mul(from);
            return new MatrixXform(m);
        };
    }

    @Override
    protected int pointCount() {
        return 3;
    }

    @Override
    protected void update(List<Point3d> points, Point3d cursor) {
        Point3d base = points.get(0);
        Vector3d axis = new Vector3d(0, 0, 1);
        if (points.size() < 2) {
            setTransform(new RotInfo(base, axis, Double.NaN));
            return;
        }
        Vector3d a = new Vector3d(points.get(1).x - base.x, points.get(1).y - base.y, 0);
        Vector3d b = new Vector3d(cursor.x - base.x, cursor.y - base.y, 0);
        if (a.lengthSquared() == 0 || b.lengthSquared() == 0)
            return;
        double angle = Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
        setTransform(new RotInfo(base, axis, angle));
    }

    protected void setTransform(RotInfo ri) {
        if (ri.base == null || ri.axis == null || Double.isNaN(ri.angle))
            return;
        d_xform.modify(generateTransforms(d_xform::getDOF, ri.base, ri.axis, ri.angle));
    }
}
