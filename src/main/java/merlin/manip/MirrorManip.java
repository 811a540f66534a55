/*
 * Mirror tool built on ATransformManip: setPlane turns a plane into a mirror transform through
 * modify, which refreshes the preview, and reset clears the plane when the base tool cancels or
 * commits.
 */
package merlin.manip;

import merlin.Intl;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.theUtil;

public class MirrorManip extends ATransformManip
{

    private Plane3d d_mirrorPlane=null;

    /**
     * Constructs the mirror tool.
     */
    public MirrorManip(ModelView mv,
                       GlobalDisplayMgr dispMgr,
                       GlobalDisplayMgr xformDispMgr)
    {
        super(mv,dispMgr,xformDispMgr);
    }

    /**
     * Sets the mirror plane. A null plane or one with a zero normal
     * resets the transformation to the identity.
     *
     * @param plane
     */
    public void setPlane(Plane3d plane)
    {
        if(!lock())
            return;

        d_mirrorPlane=plane;
        // A plane whose normal components all lie within 1e-12 of zero cannot define a reflection,
        // so it falls back to the identity, which the base class treats as nothing to apply.
        if(d_mirrorPlane!=null && isValid(d_mirrorPlane))
        {
            // The plane is normalized once and captured, so every copy index i gets the same
            // mirror.
            final Plane3d tplane=d_mirrorPlane.normalize();
            modify(i -> TransformUtil.mirror(tplane));
        }
        else
        {
            modify(i -> TransformUtil.IDENTITY);
        }

        release();
    }

    private static boolean isValid(final Plane3d plane)
    {
        return !(theUtil.eq0(plane.x,1.0e-12)
                 && theUtil.eq0(plane.y,1.0e-12)
                 && theUtil.eq0(plane.z,1.0e-12));
    }

    /**
     * @return The mirror plane.
     */
    public Plane3d getPlane()
    {
        return d_mirrorPlane;
    }

    protected void reset()
    {
        d_mirrorPlane=null;
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("Mirror");
    }
}
