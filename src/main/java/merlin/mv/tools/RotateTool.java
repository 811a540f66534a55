/*
 * A rotation tool that adds application data hooks to the library rotate tool and mirrors its
 * rotation into a RotateManip. It does this through a TransformToolHelper, which also forwards
 * activation, cancellation and manip notifications.
 */
package merlin.mv.tools;

import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class RotateTool extends thunderheadeng.scene3d.tools.transform.RotateTool {
    private final TransformToolHelper<RotateManip> d_helper;

    public RotateTool(MerlinData md, ModelView mv, RotateManip xform, ModelScene toolScene, INativeDisplayProps dispProps) {
        super(mv, xform, toolScene, dispProps, new MerlinToolHooks(md));
        d_helper = new TransformToolHelper<>(this, xform);
    }

    @Override
    public void activate() {
        super.activate();
        d_helper.activate();
    }

    @Override
    public void deactivate() {
        // Reverses the order used in activate: the helper is shut down before the base tool.
        d_helper.deactivate();
        super.deactivate();
    }

    @Override
    public boolean cancel() {
        // Routed through the helper, so a cancel that triggers itself again returns false instead
        // of looping.
        return d_helper.tryCancel(() -> super.cancel());
    }

    @Override
    protected void setTransform(thunderheadeng.scene3d.tools.transform.RotateTool.RotInfo ri) {
        RotateManip rot = d_helper.getProps();
        // Updates to the manip are bracketed by pause and resume. Only the parts that ri supplies
        // are copied, so a null base, a null axis or a NaN angle keeps the previous value.
        rot.pause();
        super.setTransform(ri);
        if (ri.base != null) {
            rot.setBase(new UnitPoint3D(ri.base, Geometry.LENGTH_UNIT));
        }
        if (ri.axis != null) {
            rot.setRotateAxis(ri.axis);
        }
        if (!Double.isNaN(ri.angle)) {
            rot.setAngle(new UnitDouble(ri.angle, Geometry.ANGLE_UNIT));
        }
        rot.resume();
    }
}
