package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * The navigation class for moving from one position to another, 
 * where there is no guaranteed clear path between the two.
 * May invoke multiple pathfinding methods if necessary.
 *
 */
public class Seek extends ASeek {
    
	private static final boolean SEEKSPEED_CURVATURE = false;	// set maxVel at narrow parts (around corners) based on curvature. (different from simple accel/seekSpeed)

	/**
	 * Builds its own PathFollow from the planner, so this Seek is the only holder of that
	 * PathFollow.
	 */
	public Seek(KB kb, OccAgent oa, IPathPlanner pathPlanner, double arrivalRadius, Vector3d idleOrient) {
		this(kb, oa, arrivalRadius, new PathFollow(kb, oa, pathPlanner), idleOrient);
	}
    
	/**
	 * full constructor.
	 * @param arrivalRadius arrival radius.
	 * @param pathFollow path to follow.
	 */
	public Seek(KB kb, OccAgent oa, double arrivalRadius, PathFollow pathFollow, Vector3d idleOrient) {
		super(kb, oa, arrivalRadius, idleOrient);
		d_pathFollow = pathFollow;
	}
    
	/** {@inheritDoc} */
    @Override
	public void doorCrossed(double now, OccAgent oa, DoorQueue dq) {
		// Door crossings go to the planner so it can update its route state. This Seek keeps no
		// door state of its own.
		d_pathFollow.getPathPlanner().doorCrossed(now, oa, dq);
	}
    
	/** {@inheritDoc} */
    @Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}

    /** {@inheritDoc} */
    @Override
    public double getTimeLimit(KB kb, OccAgent oa) {
    	// Seeking has no time limit. It ends by arrival or by a LostException from planning.
    	return Double.MAX_VALUE;
    }
    
	/**
	 * Plans the path and generates a curve for the agent to the destination.
	 * @param kb
	 * @param agent 
	 */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		// The path must be planned before the virtual-node check, because that check reads the
		// seek target that planning sets.
		d_pathFollow.planPath(kb, agent);
		
		// On a virtual node the agent wanders the current room instead of following a path.
		if (d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode)) {
			WanderRoom wr = getCurrentRoomWander(kb, agent);
			SeekCurve sc = wr.generateSeekCurve(kb, agent);
			// The wander curve is rewrapped with the last flag set to false. Its curve, wall
			// slider and path filter are kept.
			return new SeekCurve(sc.curve, sc.wallSlider, sc.transientPathFilter, false);
		} else
			return InvSteerUtil.generateSeekCurve(kb, agent, d_pathFollow);
	}
	
	/**
	 * Reuses the cached wander while the agent's current node is still one of its rooms. Otherwise
	 * it builds a new one for this single node.
	 */
	public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent) {
		if (d_currRoomWander == null || !d_currRoomWander.getRooms().contains(agent.getOcc().curNode))
			d_currRoomWander = new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), false);
		return d_currRoomWander;
	}
	    
	@Override
	protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
		return super.calcSeekSpeed(kb, oi, seekCurve);
	}
	
	private double calcSeekSpeedCurvature(KB kb, OccInfo oi, IParametric3D seekCurve) {
		OccAgent oa = oi.oa;
		
		Vector3d currVel = new Vector3d(oa.getVel());
		currVel.z = 0;
		// Only the horizontal component of the tangent is used, normalized with a small tolerance
		// so a zero tangent does not divide by zero.
		Vector3d seekDir = seekCurve.getTangent(0);
		seekDir.z = 0;
		Util.safeNormalize(seekDir, 1e-9);

		double min = oi.cache.maxVel;
		
		double accel = oa.getMaxStartAccel(kb);
		double currSpeed = oi.cache.currVel;
		// The look-ahead distance is the stopping distance at the current speed. Only corners
		// within that distance can force a slowdown.
		double distCritical = OccAgent.calcStopDist(currSpeed, accel);

		List<Point3d> seekPoints = new ArrayList<>();
		d_pathFollow.getSeekPoints(kb, oa.getPos(), distCritical, true, true, seekPoints);
		// The path follower must return at least one point. The curve branch below reads element
		// 0.
		assert !seekPoints.isEmpty();
		
		if (seekCurve.isLinear()) {
			// line.
			double minPath = getMinVel(kb, oi, accel, currSpeed, oa.getPos(), 0, seekPoints);
			if (minPath < min)
				min = minPath;
		} else {
			// curve.
			double curveMin = getMinVel(kb, oi, accel, currSpeed, seekCurve);
			// The curve covers the stretch up to the first seek point. The remaining corners are
			// measured from that point, with the distance already travelled to it passed in.
			double segMin = getMinVel(kb, oi, accel, currSpeed, seekPoints.get(0), oa.getPos().distance(seekPoints.get(0)), seekPoints.subList(1, seekPoints.size()));
			double minPath = Math.min(curveMin, segMin);
			if (minPath < min)
				min = minPath;
		}
		return min;
	}
	
	private static double getMinVel(KB kb, OccInfo oi, double accel, double currSpeed, IParametric3D curve) {
		OccAgent oa = oi.oa;
		if (curve instanceof Spline3D.Quadratic) {
			Spline3D.Quadratic q = (Spline3D.Quadratic)curve;
		
			// instead of using seekCurve.c1 as C, use agent's current velocity as seek C.
			Vector3d currDir = new Vector3d(oi.oa.getVel());
			currDir.z = 0;
			Util.safeNormalize(currDir, 1e-9);
			// With a zero velocity the direction stays zero after the safe normalize, so the first
			// control point coincides with the position.
			currDir.scale(0.01);	// arbitrarily-set time delta for path traversal at current speed.
			Point3d c = Util3D.add(oa.getPos(), currDir);
			curve = Util.newCurve(oa.getPos(), c, q.getC2(), q.getP2());
		}
		
		// sample to generate list of tangents.
		final int numSamplePoints = 15;
		List<Point3d> pointsList = new ArrayList<>(numSamplePoints);
		for (int m=0; m<numSamplePoints; m++) {
			// t runs from 1/15 to 1 and skips 0, so the start point is not sampled twice. It is
			// already passed as prevPt.
			double t = (double)(m + 1)/(numSamplePoints);
			pointsList.add(curve.get(t));
		}
		
		return getMinVel(kb, oi, accel, currSpeed, oa.getPos(), 0., pointsList);
	}
	
    private static Shape toShape(IParametric3D curve) {
		if (curve instanceof Spline3D.Quadratic) {
			Spline3D.Quadratic q = (Spline3D.Quadratic)curve;
			return new QuadCurve2D.Double(q.getP1().x, q.getP1().y, q.getC1().x, q.getC1().y, q.getP2().x, q.getP2().y);
		} else if (curve instanceof Spline3D.Cubic) {
			Spline3D.Cubic c = (Spline3D.Cubic)curve;
			return new CubicCurve2D.Double(c.getP1().x, c.getP1().y, c.getC1().x, c.getC1().y, 
					c.getC2().x, c.getC2().y, c.getP2().x, c.getP2().y);
		} else {
			// line
			Point3d p1 = curve.get(0);
			Point3d p2 = curve.get(1); 
			return new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
		}
	}

	private static final double DIST_NBR_AVOIDANCE_FACTOR = .5;

	/**
	 * Returns the lowest speed the agent can hold now and still slow to each corner's safe turning
	 * speed in time. It is capped at the cached maxVel.
	 */
	private static double getMinVel(KB kb, OccInfo oi, double accel,
			double currSpeed,
			Point3d prevPt, double prevPtDist, List<Point3d> seekPoints) {
		final OccAgent oa = oi.oa;
		double agentRadius = oa.getOccupantRadius();	// used to start curving around corner (at max speed) once this close. 
		double min = oi.cache.maxVel;
		double prevLen = 0;
		Vector3d prevDir = new Vector3d(), nextDir = new Vector3d(), bisect = new Vector3d();
		double distTravelled = prevPtDist;
		for (int m=0; m<seekPoints.size()-1; m++) {
			Point3d currPt = seekPoints.get(m);
			// A zero-length leading segment is skipped until a non-degenerate previous direction
			// exists.
			if (prevLen == 0) {
				double pLen = vectorN(currPt, prevPt, prevDir);
				if (theUtil.eq0(pLen, 1e-6))
					continue;
				prevLen = pLen;
			}
			Point3d nextPt = seekPoints.get(m+1);
			double nextLen = vectorN(currPt, nextPt, nextDir);
			// Coincident consecutive points are skipped, and prevDir keeps its last value.
			if (theUtil.eq0(nextLen, 1e-6))
				continue;
			
			distTravelled += prevLen;
			// prevDir points back toward the previous point. A straight continuation gives bisect
			// = 0 and dot = 0, so no slowdown is applied.
			bisect.add(nextDir, prevDir);
			// note: bisect length is proportional to nextDir . prevDir, where both are unit vectors.
			// so no need to normalize bisect.
			double dot = nextDir.dot(bisect);
			// only curve when the corner is not degenerate.
			if (theUtil.gt0(dot, 1e-6)) {
				// r = (ux + vx) / (2x * (ux.(ux + vx)))
				// bisect length is dot product of (ux + vx).ux, so can substitute.
				double curveDist = Math.min(agentRadius, nextLen * DIST_NBR_AVOIDANCE_FACTOR);
				curveDist = Math.min(curveDist, prevLen * DIST_NBR_AVOIDANCE_FACTOR);
				double bisectLen = bisect.length();	// equals dot product of (ux + vx).ux, which is proportional to vector dot product of ((ux + ux)/2).ux
				// For a 90 degree turn, bisect length is about 1.414 and dot is 1, so r is about
				// 1.414 × curveDist.
				double r = curveDist * bisectLen / dot;
				// Centripetal limit v = sqrt(a·r). For example, accel 2 and r 0.5 give 1 m/s.
				double pointspeed = Math.sqrt(accel * r);
				// Corners whose safe speed is already at or above maxVel cannot lower the result.
				if (pointspeed <= oi.cache.maxVel) {
					double vel = InvSteerUtil.getMaxVel(kb, oi, currSpeed, pointspeed, distTravelled);
					if (vel < min)
						min = vel;
				}
			}
			
			prevPt = currPt;
			prevLen = nextLen;
			// The next segment's previous direction is the reverse of this one's forward
			// direction.
			prevDir.negate(nextDir);
		}
		return min;
	}
	
	private static double vectorN(Point3d p1, Point3d p2, Vector3d outDir) {
		outDir.sub(p2, p1);
		return Util.safeNormalize(outDir, 1e-9);
	}

	@Override
	protected double getDistanceToDest(KB kb, OccAgent oa, IParametric3D seekCurve) {
		// Distance to the destination is measured along the followed path, not along the seek
		// curve.
		return d_pathFollow.getRemainingDistance(oa, true);
	}

	// constant:
	private final PathFollow d_pathFollow;
	
	// transient:
	private WanderRoom d_currRoomWander;	
    
    static final long serialVersionUID = 1L;
}
