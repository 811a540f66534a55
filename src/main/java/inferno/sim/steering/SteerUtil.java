/*
 * Builds steering behaviors for agents and offers direction and position predictions from velocity
 * or path seek points. Seek steering is power-law when the "powerlaw" system property is set.
 * Otherwise it is picked from whether reactive steering is on and whether the occupant is in a
 * group, which gives closed-loop or open-loop steering, with or without regrouping. Idle steering
 * goes through the current seek area, and the supplier overload builds either a wander behavior or
 * an arrival behavior.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.powerlaw.PowerLawNavigateMesh;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

/**
 * Steering utilities.
 * 
 */
public class SteerUtil {

	/**
   * Create a seek steering behavior.
   */
	public static ISteeringBehavior newSeekSteer(final KB kb, final OccAgent agent, final IPathPlanner pathPlanner) {
		// Only the property's presence is checked, and it overrides both grouping and the reactive
		// setting.
		if (System.getProperty("powerlaw") != null) {
			// Power-law steering when the "powerlaw" system property is set.
			return new PowerLawNavigateMesh(new Seek(kb, agent, pathPlanner, Double.NaN, null));
		} else {
			final boolean reactiveSteering = kb.getParams().reactive_steering;
			final boolean agentIsGrouped = agent.getOcc().occupantGroup != null;
			// The two flags give four cases: a group means a regroup planner wraps pathPlanner,
			// and reactive steering means NavigateMesh closed-loop steering.
			if (agentIsGrouped && reactiveSteering) {
				// -- closed loop, with regrouping --
				return new NavigateMesh(new RegroupPlanner.RegroupPlannerSeek(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner)),
				    Predicates.alwaysTrue(), Predicates.alwaysTrue());
			} else if (agentIsGrouped && !reactiveSteering) {
				// -- open-loop, with regrouping --

				return new RegroupPlanner.RegroupPlannerMoveToGoal(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner));
			} else if (!agentIsGrouped && reactiveSteering) {
				// -- closed-loop --
				return new NavigateMesh(new Seek(kb, agent, pathPlanner, Double.NaN, null), Predicates.alwaysTrue(), Predicates.alwaysTrue());
			} else {
				// The only case left: an ungrouped agent with open-loop steering.
				assert !agentIsGrouped && !reactiveSteering;
				// -- open-loop --
				return new MoveToGoal(kb, agent, pathPlanner);
			}
		}
	}

	public static ISteeringBehavior newIdleSteer(final KB kb, final OccAgent agent, final IdleParams idleParams,
	    final Supplier<ISeekCalc> getWanderSeek, final Supplier<Pair<ITpSource, Vector3d>> getArrivalPoint) {
		// Each supplier is called only in its own branch, so one call builds either the wander
		// seek or the arrival point, never both.
		if (kb.getParams().reactive_steering) {
			// -- closed-loop --
			final Predicate<OccAgent> avoidFilter = Predicates.always(idleParams.avoidOthers);
			final Predicate<OccAgent> collisionFilter = Predicates.always(idleParams.isCollidable);
			return new NavigateMesh(getWanderSeek.get(), avoidFilter, collisionFilter);
		} else {
			// -- open-loop --
			final Pair<ITpSource, Vector3d> arrival = getArrivalPoint.get();
			// The arrival source and vector are passed to Arrive in the order the supplier pairs
			// them.
			return new Arrive(arrival.v1, arrival.v2);
		}
	}

	public static ISteeringBehavior newIdleSteer(final KB kb, final OccAgent agent, final IdleParams idleParams) {
		// The current seek area decides how idle steering is built.
		final ISeekArea seek = AiUtil.getCurrentSeekArea(kb, agent);
		return seek.getIdleSteer(kb, agent, idleParams);
	}

	public static double getPredDistance(final Occupant occ, final double lookaheadTime) {
		// Speed times lookahead time; for example, a speed of 1.2 with a lookahead of 2 gives 2.4.
		return occ.vel.length() * lookaheadTime;
	}

	public static Point3d getPredPoint(final OccAgent oa, final double lookahead) {
		// Copied so normalizing and scaling leave the agent's velocity untouched.
		final Vector3d dir = new Vector3d(oa.getVel());
		Util.safeNormalize(dir, 1e-09);
		// After normalizing, the point lies lookahead units ahead along the heading, whatever the
		// speed.
		dir.scale(lookahead);

		return Inter.add(oa.getPos(), dir);
	}

	public static Vector3d getPredVec(final OccAgent oa) {
		final Vector3d dir = new Vector3d(oa.getVel());
		Util.safeNormalize(dir, 1e-09);
		return dir;
	}

	public static Vector3d getPredictDir(final KB kb, final OccAgent agent, final PathFollow gp) {
		return getPredictDir(kb, agent, gp, 0);
	}

	public static Vector3d getPredictDir(final KB kb, final OccAgent agent, final PathFollow gp, final double minDistance) {
		final IPathSeek seek1 = gp.getSeek();
		// The seek's own predicted direction is used when it has one.
		Vector3d dir = seek1.getPredictDir();
		if (dir == null) {
			if (minDistance != 0) {
				final List<Point3d> seeks = new ArrayList<Point3d>();
				// Collects seek points within minDistance of the agent and aims from the first to
				// the last. If they coincide, the next seek point becomes the end, and if that
				// still coincides, the agent's position becomes the start.
				gp.getSeekPoints(kb, agent.getPos(), minDistance, false, false, seeks);
				Point3d first = seeks.get(0);
				Point3d last = seeks.get(seeks.size() - 1);
				if (first.equals(last)) {
					last = gp.getNextSeekPt().p;
				}
				if (first.equals(last)) {
					first = agent.getPos();
				}
				dir = Util3D.vector(first, last);
				Util.safeNormalize(dir, 1e-09);
			} else {
				final IPathSeek seek2 = gp.getNextSeek();
				// When the current and next seek are the same object, the direction starts from
				// the agent's position instead of the seek point.
				final Point3d currPt = seek1 != seek2 ? seek1.getSeekPt().p : agent.getPos();
				final Point3d nextPt = seek2.getSeekPt().p;
				dir = Util3D.vector(currPt, nextPt);
				Util.safeNormalize(dir, 1e-09);
			}
		}
		return dir;
	}
}
