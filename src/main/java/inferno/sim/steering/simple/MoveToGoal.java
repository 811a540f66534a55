package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.WanderRoom;

import java.io.Serializable;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * MoveToGoal steers straight to the seek point of its path follow, without reactive steering.
 * When the seek node is virtual, the agent wanders inside its current room instead.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	
	static final long serialVersionUID = 1L;

	/**
	 * Holds the last valid nonzero velocity, so a zero or invalid result keeps the agent moving as
	 * it did before.
	 */
	private Vector3d d_lastVel=new Vector3d();
	private final PathFollow d_pathFollow;
	private WanderRoom d_currRoomWander;

	public MoveToGoal(KB kb, OccAgent agent, IPathPlanner pathPlanner) {
		this(new PathFollow(kb, agent, pathPlanner));
	}

	public MoveToGoal(PathFollow pathFollow) {
		d_pathFollow=pathFollow;
	}

	public void done(KB kb, OccAgent occ, boolean interrupted) {
	}
	
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.POSITIVE_INFINITY;	
	}

	public String getName() { return "Direct Navigation, No Reactive Steering"; }
	
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
		d_pathFollow.getPathPlanner().doorCrossed(t, agent, door);
	}
	
	public PathFollow getPathFollow(OccAgent agent) {
		return d_pathFollow;
	}
	
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		// The path is planned before the seek node is read, so the seek reflects the agent's
		// current position.
		d_pathFollow.planPath(kb, agent);
		if (d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode)) {
			// virtual seek node: wander within the current room instead
			WanderRoom wanderRoom = getCurrentRoomWander(kb, agent);
			SeekCurve curve = wanderRoom.generateSeekCurve(kb, agent);
			// The wander curve is rebuilt with its last flag set to false while its curve, slider
			// and filter are kept.
			return new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false);
		}

		Point3d curr = agent.getPos();
		TriPoint seek = d_pathFollow.getSeekPt();

		LineSeg3D curve;
		// Only x and y are compared, so a seek point directly above or below still counts as
		// coinciding.
		if (Util.epsilonEquals2d(curr, seek.p, 1e-06)) {
			// if seek point (destination) is same as current point (specifically, in 2d projection),
			// the curve would collapse into a single coordinate. we need a direction instead.
			Vector3d nextDir = SteerUtil.getPredictDir(kb, agent, d_pathFollow);
			curve = new LineSeg3D(curr, Util3D.add(curr, nextDir));
		} else {
			curve = new LineSeg3D(agent.getPos(), seek.p);
		}
		
		return Util.generateSeekCurve(kb,agent,curve,true,//'true' means allow projection for sliding
			d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent));
	}

	/**
	 * The room wander is reused while the agent stays in its rooms, and a new one is built when it
	 * enters another node.
	 */
	public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent) {
		if (d_currRoomWander == null || !d_currRoomWander.getRooms().contains(agent.getOcc().curNode)) { 
			d_currRoomWander = new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), false);
		}
		return d_currRoomWander;
	}

	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		Vector3d f = getDesiredVel(seek.curve, agent.getOcc(), world);
		// NaN or zero velocities are ignored so they never reach d_lastVel.
		if (Util.isValid(f) && f.lengthSquared()>0.0) {
			d_lastVel=f;
		}

		Vector3d orient=LookAtUtil.orientToTargetIfVisible(
			world, agent.getOcc().lookAtSource,agent, ()-> d_lastVel);
		return new Steer(null,seek,d_lastVel,orient,
			agent.getOcc().priority,1.0,
			Filters.acceptAll(), agent.hasTightGeomRepresentation(), true,
			new OccAgent[0]);
	}

	/**
	 * Gives the tangent at the start of the curve, scaled to the occupant's max speed and
	 * projected onto its triangle's plane; a zero tangent stays zero.
	 */
	public static Vector3d getDesiredVel(IParametric3D seekCurve, Occupant occ, KB world) {		
		// get seek velocity
		Vector3d vSeek = seekCurve.getTangent(0);

		// if seek velocity is non-zero, modulate it to maxvel
		// based on game function of occ and world
		if (theUtil.gt0(vSeek.length(), 0.0)) {
			vSeek.normalize();
			double maxVel=OccAgent.getMaxVel(world, occ, 0, vSeek);
			vSeek.scale(maxVel);
		}
	
		// project the steer down onto the plane of the agent's triangle
		Tri triAgent = occ.tri;
		Util.projectAlongZEq(triAgent.plane, vSeek);
		assert (Util.isValid(vSeek));			
		
		return vSeek;
	}
}
