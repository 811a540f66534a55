/*
 * Keeps the agent moving at its current velocity. The seek curve is a unit segment along the
 * velocity direction, and steer returns that velocity unchanged. The agent faces along the
 * velocity or, when the velocity is zero, keeps its current facing.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/** MaintainVel keeps the agent moving with its current velocity, no matter what. */
public class MaintainVel implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1L;
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.POSITIVE_INFINITY;	
	}
	public void done(KB kb, OccAgent occ, boolean interrupted) { }
	
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) { }

	public double getDistanceToGoal(KB kb, OccAgent agent) {
		// There is no goal, so the distance is reported as infinite.
		return Double.POSITIVE_INFINITY;
	}

	public PathFollow getPathFollow(OccAgent agent) {
		return null;
	}
	
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
		Vector3d dir = new Vector3d(agent.getVel());
		// The returned value is used as the speed. When it is not above zero, generateSeekCurve
		// gets false for the flag that MoveToGoal describes as allowing projection for sliding.
		double speed = Util3D.safeNormalize(dir,0); 
		LineSeg3D curve = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(),dir));
		return Util.generateSeekCurve(kb, agent, curve, speed>0, EdgeFilters.acceptAll());
	}
	
	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		// The vector from getVel goes to Steer as the desired velocity, and no copy is made here.
		final Vector3d dvel=agent.getVel();
		Vector3d dorient = LookAtUtil.orientToTargetIfVisible(
			world, agent.getOcc().lookAtSource, agent,
			()->( (dvel.lengthSquared()==0.0) ? 
				agent.getDirFacing() : Util3D.normalize(dvel) ) );
		
		return new Steer(null,seek,dvel,dorient,
			agent.getOcc().priority,1.0,
			Filters.acceptAll(),false,true, new OccAgent[0]);
	}


}
