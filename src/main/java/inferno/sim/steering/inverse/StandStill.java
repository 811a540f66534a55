/*
 * Keeps an agent in place. Its seek curve is a zero-length segment at the agent's position, built
 * with a filter that rejects all doors. Each steer call asks for zero velocity and, when the
 * look-at helper yields an orientation, turns the agent toward it. The lifecycle callbacks do
 * nothing, there is no path to follow, and the time limit is zero.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

public class StandStill implements ISteeringBehavior, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override public void done(KB kb, OccAgent occ, boolean interrupted) { }

    @Override public void doorCrossed(double t, OccAgent agent, DoorQueue door) { }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
    {
        // Start and end are both the current position, so the curve has no length and leads
        // nowhere.
        LineSeg3D curve = new LineSeg3D(agent.getPos(), agent.getPos());
        return Util.generateSeekCurve(kb, agent, curve, false, EdgeFilters.rejectAllDoors());
    }

    @Override public PathFollow getPathFollow(OccAgent agent) { return null; }
    @Override public double getTimeLimit(KB kb, OccAgent agent) { return 0.0; }

    @Override
    public Steer steer(KB kb, OccAgent agent, SeekCurve seek)
    {
        // Try to orient towards target.
        Vector3d orient = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource, agent, () -> null);
        // The fallback supplier returns null, so a null here means no orientation was found; the
        // second branch then passes 0 in the orientation slot.
        if (orient != null)
            return new Steer("meta", seek, new Vector3d(), orient, 0,0,
                             Filters.acceptAll(), false, true, new OccAgent[0]);
        else
            return new Steer("meta", seek, new Vector3d(), 0, 0, 0,
                             Filters.acceptAll(), false, true, new OccAgent[0]);
    }
}
