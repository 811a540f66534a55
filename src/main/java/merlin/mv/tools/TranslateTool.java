/*
 * A translation tool that adds application data hooks to the library translate tool. Through
 * TransformToolHelper, it keeps a TranslateManip's move vector in step with the tool.
 */
package merlin.mv.tools;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.units.UnitPoint3D;

public class TranslateTool extends thunderheadeng.scene3d.tools.transform.TranslateTool {
    private final TransformToolHelper<TranslateManip> d_helper;
    
    public TranslateTool(MerlinData md, ModelView mv, TranslateManip translate, ModelScene toolScene,
            INativeDisplayProps dispProps) {
        super(mv, translate, toolScene, dispProps, new MerlinToolHooks(md));
        d_helper = new TransformToolHelper<>(this, translate);
    }
    
    @Override
    public void activate() {
        super.activate();
        d_helper.activate();
    }
    
    @Override
    public void deactivate() {
        // The helper goes first, reversing the order used in activate.
        d_helper.deactivate();
        super.deactivate();
    }
    
    @Override
    public boolean cancel() {
        // Guarded by the helper, so a re-entrant cancel returns false.
        return d_helper.tryCancel(() -> super.cancel());
    }
    
    @Override
    protected void setTransform(Vector3d dir) {
        TranslateManip props = d_helper.getProps();
        // Unlike the rotate tool, this writes the move vector to the manip before the base tool
        // applies it, all between pause and resume. dir is stored as a point in length units.
        props.pause();
        props.setMoveVec(new UnitPoint3D(dir, Geometry.LENGTH_UNIT));
        super.setTransform(dir);
        props.resume();
    }
}
