package merlin.manip;

import java.util.Collection;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.TransformAction;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.tools.transform.RotateTool;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Defines the rotation transformation.
 *
 */
public class RotateManip extends ATransformManip
{

    // model data
    private final MerlinData d_data;

    // current rotate axis
    private Vector3d d_axis=null;

    // fixed rotate point
    private UnitPoint3D d_base=null;

    // The rotate angle.
    private UnitDouble d_angle=null;

    /**
     * Constructs the rotate tool transformation.
     */
    public RotateManip(MerlinData md,
                       ModelView mv,
                       GlobalDisplayMgr dispMgr,
                       GlobalDisplayMgr xformDispMgr
    )
    {
        super(mv,dispMgr,xformDispMgr);

        d_data=md;

        d_angle=new UnitDouble(0.0,NonSI.DEGREE_ANGLE);
        d_base=new UnitPoint3D(0.0,0.0,0.0,SI.METER);
        d_axis=new Vector3d(0.0,0.0,1.0);

        // Builds the identity transform from the zero-degree angle, the origin base and the +Z
        // axis.
        updateXform();
    }

    /**
     * set the selection, the base point will be set to the center of the
     * bounding box of the selection unless copy mode is enabled.
     *
     * @param objs
     */
    @Override
    public void setSelection(Collection<? extends IMerlinObj> objs)
    {
        // Paused so that the selection change and the base move are seen as one update.
        pause();
        super.setSelection(objs);
        // In copy mode the base is kept, so copies rotate about the point the user set.
        if(!getCopyMode())
            setBaseToCenter();
        resume();
    }

    /**
     * sets the rotate axis for the transformation
     *
     * @param rotAxis
     */
    public void setRotateAxis(Vector3d rotAxis)
    {
        if(!lock())
            return;
        // A copy is taken so later changes to the caller's vector cannot change the axis.
        d_axis=new Vector3d(rotAxis);

        updateXform();
        release();
    }

    /**
     * Gets the rotate axis.
     *
     * @return
     */
    public Vector3d getAxis()
    {
        return d_axis;
    }

    /**
     * Sets the base point to the center of the combined bounds of the
     * selection's geometry.
     */
    public void setBaseToCenter()
    {
        // combine the bounds of every selected geometry, then use its center
        AABox bounds=new AABox();
        // An empty selection leaves the box empty, and its center is then used as the base.
        for(IMerlinGeomSrc obj : TransformAction.getGeom(d_data,getSelection()))
        {
            bounds.add(obj.getBounds());
        }
        setBase(new UnitPoint3D(bounds.getCenter(),Geometry.LENGTH_UNIT));
    }

    /**
     * Defines the base point for the transformation - that is the point which
     * is stationary as a result of the transformation.
     *
     * @param base
     */
    public void setBase(UnitPoint3D base)
    {
        if(!lock())
            return;
        d_base=base;

        updateXform();
        release();
    }

    /**
     * Gets the transformation base point.
     *
     * @return
     */
    public UnitPoint3D getBase()
    {
        return d_base;
    }

    /**
     * Specifies the rotation angle for the transformation.
     *
     * @param angle
     */
    public void setAngle(UnitDouble angle)
    {
        if(!lock())
            return;
        d_angle=angle;

        updateXform();
        release();
    }

    /**
     * Gets the rotation angle for the transformation.
     *
     * @return
     */
    public UnitDouble getAngle()
    {
        return d_angle;
    }

    @Override
    protected void reset()
    {
        // Only the angle resets; the axis and base carry over to the next rotation.
        d_angle=new UnitDouble(0.0,NonSI.DEGREE_ANGLE);
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("Rotate");
    }

    private void updateXform()
    {
        // The DOF is read through a supplier so a later selection change gives the current value,
        // while the base, axis and angle are read now, so each setter must rebuild the transform.
        modify(RotateTool.generateTransforms(() -> getDOF(),d_base.getPoint3dValue(Geometry.LENGTH_UNIT),d_axis,d_angle.getValue(Geometry.ANGLE_UNIT)));
    }

}
