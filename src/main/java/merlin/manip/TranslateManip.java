/*
 * Turns a move vector into a translation transform for the manipulator. setMoveVec stores the
 * vector, converts it to the geometry length unit, passes the generated transforms to modify and
 * announces the change, all between lock and release. reset clears the stored vector.
 */
package merlin.manip;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import thunderheadeng.scene3d.tools.transform.TranslateTool;
import thunderheadeng.units.UnitPoint3D;

//===========================================================================

/**
 * Move manipulator. Generates a translation transform
 * from the specified move vector.
 * 
 */
public class TranslateManip extends ATransformManip{
    
    private UnitPoint3D d_moveVec=null;
    
    public TranslateManip(ModelView mv,GlobalDisplayMgr dispMgr,
            GlobalDisplayMgr xformDispMgr){
        super(mv,dispMgr,xformDispMgr);
    }
    
    public void setMoveVec(UnitPoint3D moveVec){

        // If the lock cannot be taken, the vector is neither stored nor applied, and the call
        // returns quietly.
        if(!lock())
            return;
        
        d_moveVec=moveVec;

        modify(TranslateTool.generateTransforms(
                d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT)));

        firePropChanged(TRANSFORM_CHANGED);

        release();
    }

    public UnitPoint3D getMoveVec(){
        return d_moveVec;
    }
    
    @Override
    protected void reset(){
        d_moveVec=null;
    }
    
    @Override
    protected String getActionName(){
        return Intl.intl("Move");
    }
}
