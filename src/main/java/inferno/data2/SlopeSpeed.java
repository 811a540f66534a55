/*
 * Holds four one-argument functions that scale an occupant's walking speed on sloped terrain. One
 * pair maps slope to a speed factor and the other maps density to a factor, and each pair is split
 * into an uphill and a downhill case. Callers first pick a StepDir with getStepDir, then pass it
 * to getSlopeSpeedFactor or getFundamentalSpeedFactor, which choose the up or down function.
 * Instances are never mutated; modify returns a copy with one function replaced.
 */
package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class SlopeSpeed implements Serializable
{
        static final long serialVersionUID = 1L;

    public final IFunction1d upSpeed, upFundamental, downSpeed, downFundamental;

    public SlopeSpeed(IFunction1d upSpeed, IFunction1d upFundamental,
                      IFunction1d downSpeed, IFunction1d downFundamental)
    {
        this.upFundamental = upFundamental;
        this.upSpeed = upSpeed;
        this.downFundamental = downFundamental;
        this.downSpeed = downSpeed;
    }

    @Override
    public int hashCode()
    {
        return 0xf1238fa ^ Objects.hash(upSpeed, upFundamental, downSpeed, downFundamental);
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj == this)
            || (((obj instanceof SlopeSpeed)
                 && ((SlopeSpeed)obj).upSpeed.equals(upSpeed)
                 && ((SlopeSpeed)obj).downSpeed.equals(downSpeed)
                 && ((SlopeSpeed)obj).upFundamental.equals(upFundamental)
                 && ((SlopeSpeed)obj).downFundamental.equals(downFundamental)));
    }

    /**
     * The two flags select which of the four functions is replaced: speed=false with up=true puts
     * func in as upFundamental and keeps the other three.
     */
    public SlopeSpeed modify(boolean speed, boolean up, IFunction1d func)
    {
        if (speed && up)        return new SlopeSpeed(func, upFundamental, downSpeed, downFundamental);
        else if (speed && !up)  return new SlopeSpeed(upSpeed, upFundamental, func, downFundamental);
        else if (!speed && up)  return new SlopeSpeed(upSpeed, func, downSpeed, downFundamental);
        else if (!speed && !up) return new SlopeSpeed(upSpeed, upFundamental, downSpeed, func);
        else assert(false);
        return null;
    }

    /**
     * Compares by reference, so two distinct but equal function objects make the set non-uniform
     * and force the direction test in getStepDir.
     */
    public boolean isUniform()
    {
        return (upSpeed == downSpeed) && (upFundamental == downFundamental);
    }

    public StepDir getStepDir(Occupant occ, Tri tri, Vector3d travelDir)
    {
        // When both directions use the same functions the direction does not matter, so UP is
        // returned without looking at the triangle.
        if (isUniform())
            return StepDir.UP;
        travelDir = getTravelDir(occ, travelDir);
        Vector3d triNormal = tri.normal;
        // Only horizontal components count. Travel (1,0,0) against a normal of (0.3,0,0.95) gives
        // 0.3, which yields DOWN, while (-1,0,0) gives -0.3, which yields UP.
        double dot = (travelDir.x * triNormal.x) + (travelDir.y * triNormal.y);
        return theUtil.le0(dot, 1e-06) ? StepDir.UP : StepDir.DOWN;
    }

    public double getSlopeSpeedFactor(Occupant occ, Tri tri, StepDir sdir)
    {
        double slope = (double)KnownFuncs.getTerrainSlope(tri);
        return getSlopeSpeedFactor(occ, slope, sdir);
    }

    /**
     * The occupant is not consulted; only the chosen function and the slope go to
     * KnownFuncs.getSlopedSpeedFactor.
     */
    public double getSlopeSpeedFactor(Occupant occ, double slope, StepDir sdir)
    {
        IFunction1d frac = (sdir == StepDir.UP) ? upSpeed : downSpeed;
        return KnownFuncs.getSlopedSpeedFactor(frac, slope);
    }

    public double getFundamentalSpeedFactor(Occupant occ, StepDir sdir, double density)
    {
        IFunction1d frac = (sdir == StepDir.UP) ? upFundamental : downFundamental;
        return frac.get(density);
    }

    /**
     * Prefers an explicit direction, then the occupant's velocity when it is non-zero, and
     * otherwise its orientation; the chosen vector is returned as is, not copied.
     */
    private static Vector3d getTravelDir(Occupant occ, Vector3d dir)
    {
        if (dir != null)
            return dir;
        else if (occ.vel.lengthSquared() > 0.)
            return occ.vel;
        else
            return occ.orient;
    }
}
