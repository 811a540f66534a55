/*
 * Steers an agent toward the point given by an ITpSource, slowing as it gets close and stopping
 * once within a small tolerance. generateSeekCurve builds a straight segment from the agent to
 * that point. steer turns the offset to that point into a desired velocity that ramps down
 * linearly inside the slowing distance. Near the point it returns zero velocity, facing the fixed
 * arrival orientation or, if that is null, the agent's current facing.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.SimulationMode;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class Arrive implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1L;
	private final double d_slowingDist;
	private ITpSource d_ptSrc;
	private final Vector3d d_arriveOrient;

	public Arrive(ITpSource ptSrc, Vector3d arriveOrient) {
		// Defaults the slowing distance to 1.0, so speed starts dropping within one unit of the
		// target.
		this(ptSrc, 1.0, arriveOrient);
	}
	
	public Arrive(ITpSource ptSrc, double slowingDist, Vector3d arriveOrient) {
		d_ptSrc = ptSrc;
		d_slowingDist = slowingDist;
		d_arriveOrient = arriveOrient;
	}
	public void done(KB kb, OccAgent occ, boolean interrupted) {
	}
	
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.POSITIVE_INFINITY;	
	}

	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
	}
	
	public double getDistanceToGoal(KB kb, OccAgent agent) {
		return agent.getPos().distance(d_ptSrc.getTriPoint().p);
	}
	
	public PathFollow getPathFollow(OccAgent agent) {
		return null;
	}
	
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
		// TODO make this fancier, emulating MoveToGoal
		LineSeg3D curve = new LineSeg3D(agent.getPos(), d_ptSrc.getTriPoint().p);
		return Util.generateSeekCurve(kb, agent, curve, true, EdgeFilters.acceptAll());
	}
	
	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		// get offset and arrival tolerance
		Vector3d offset=Util3D.vector(agent.getPos(),d_ptSrc.getTriPoint().p);
		// In STEERING mode the arrival radius is a fixed 0.1. Otherwise it is how far the agent
		// can move in one time step, so it stops instead of passing the point.
		double tol = world.getSimMode()==SimulationMode.STEERING?0.1:OccAgent.getMaxVel(world, agent.getOcc(), 0,null)*world.getDt();
		
		// already at the target point
		if(offset.lengthSquared()<=tol*tol) {
			// orient facing
			Vector3d orient=LookAtUtil.orientToTargetIfVisible(
				world,agent.getOcc().lookAtSource,agent,
				()->(d_arriveOrient!=null ? d_arriveOrient : agent.getDirFacing() ) );
			
			// stand still
			return new Steer(null,seek,Util3D.VEC_ZERO,orient,
				agent.getOcc().priority,1.0,Filters.acceptAll(),false,true,new OccAgent[0]);
		}
		
		// linearly ramp desired vel from zero at location to current max at slowdown distance
		double maxVel = OccAgent.getMaxVel(world, agent.getOcc(), 0, offset);
		double distance = offset.length();	
		// For example, with a slowing distance of 1.0 and a max speed of 1.2, a point 0.5 away
		// gives 0.6, and a point 3.0 away gives 3.6, which the next line clips to 1.2. distance is
		// above zero here because the early return catches any offset within the tolerance.
		double rampedSpeed = maxVel * (distance/d_slowingDist);
		double clippedSpeed = Math.min(rampedSpeed,maxVel);
		Vector3d desired = new Vector3d(offset);
		desired.scale(clippedSpeed/distance);
		// Flattens the velocity onto the plane of the agent's current triangle.
		Util.projectAlongZEq(agent.getLoc().tri.plane, desired);
		//TODO should also do a terrain collision test here
		assert(Util.isValid(desired));
		
		Vector3d orient=LookAtUtil.orientToTargetIfVisible(
			world,agent.getOcc().lookAtSource,agent,()-> desired );
		
		return new Steer(null, seek, desired, orient,
			agent.getOcc().priority,1.0,Filters.acceptAll(), false, true, new OccAgent[0]);		
	}


}
