package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.data2.seekarea.ISeekArea;
import inferno.geom.Util;
import inferno.sim.ai.AiUtil;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Shared helpers of the inverse steering behaviors.
 */
public class InvSteerUtil {

	private InvSteerUtil() {}

	/** the meta of an agent that has not steered by inverse steering yet */
	private static final InvSteerMeta DEFAULT_META = new InvSteerMeta(0, 0, Filters.rejectAll(), null,
			InvSteerMeta.Memento.DEFAULT, false, Double.NaN, false);

	/** the half angle of the cone ahead in which others count toward the density */
	private static final double DENSITY_CONE_COS = Math.cos(Math.toRadians(45));
	/** others farther than this (m) do not count toward the density */
	private static final double DENSITY_RANGE = 3.0;

	/**
	 * Never returns null.
	 */
	public static InvSteerMeta getSteerMeta(OccAgent agent) {
		return getSteerMeta(agent.getLastSteer());
	}

	/**
	 * A null steer, or one whose meta is no InvSteerMeta, yields the shared default: no raised
	 * priority, not stuck (NaN), default memento.
	 */
	public static InvSteerMeta getSteerMeta(Steer steer) {
		if (steer != null && steer.meta instanceof InvSteerMeta)
			return (InvSteerMeta) steer.meta;
		return DEFAULT_META;
	}

	public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent agent) {
		Predicate<OccAgent> filter = getSteerMeta(agent).raisedPriorityFilter;
		// A meta may hold a null filter; rejectAll then means the raised priority covers no one.
		return filter != null ? filter : Filters.rejectAll();
	}

	/** a cost limited to [0, 1]; NaN counts as the highest cost */
	public static double clampCost(double cost) {
		// Checked first because Math.max and Math.min would pass NaN through. Example: 1.7 gives 1
		// and -0.2 gives 0.
		if (Double.isNaN(cost))
			return 1;
		return Math.max(0, Math.min(1, cost));
	}

	/**
	 * The highest speed from which the agent can stop within the distance.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo oi, double dist) {
		return getMaxVel(kb, oi, oi.cache.currVel, 0, dist);
	}

	/**
	 * The highest speed from which the agent can slow down to {@code targetSpeed} within the
	 * distance, limited to its maximum speed.
	 */
	public static double getMaxVel(KB kb, OccInfo oi, double currSpeed, double targetSpeed, double dist) {
		// No room to slow down, so the agent may only go at the target speed, capped at its
		// maximum; a NaN distance counts as none.
		if (dist <= 0 || Double.isNaN(dist))
			return Math.min(targetSpeed, oi.cache.maxVel);
		if (Double.isInfinite(dist))
			return oi.cache.maxVel;
		// Without inertia, or without a finite positive deceleration, stopping is not modelled and
		// only the maximum speed limits.
		double accel = oi.oa.getMaxStopAccel(kb);
		if (!kb.getParams().inertia || accel <= 0 || Double.isInfinite(accel))
			return oi.cache.maxVel;
		// From v^2 = vt^2 + 2ad. Example: target 0, a = 2 m/s^2, d = 1 m gives v = 2 m/s.
		double v = Math.sqrt(targetSpeed * targetSpeed + 2 * accel * dist);
		return Math.min(v, oi.cache.maxVel);
	}

	/**
	 * The cost of something hit at the distance: the stopping distance at the current speed
	 * against that distance; and the speed from which the agent can still stop before it.
	 */
	public static double[] getCost(KB kb, OccInfo oi, double hitDist) {
		// The floor keeps the speed passed to calcStopDist above zero even for a standing agent.
		double vel = Math.max(1e-6, oi.cache.currVel);
		double stopDist = OccAgent.calcStopDist(vel, oi.oa.getMaxStopAccel(kb));
		// Something at zero or negative distance costs the most. Example: a 0.5 m stop distance
		// against a hit 2 m away costs 0.25; anything nearer than the stop distance costs 1.
		double cost = hitDist <= 0 ? 1 : clampCost(stopDist / hitDist);
		return new double[] { cost, getMaxVelToStop(kb, oi, hitDist) };
	}

	/**
	 * @return a positive value when the other agent has the higher priority (this one must yield),
	 *         negative when this one has, 0 when equal
	 */
	public static int compare(KB kb, OccInfo oi, OccAgent other) {
		// Both agents' raised-priority filters are passed; the other's comes from its last steer
		// meta.
		return OccPriority.compare(oi.oa, oi.priority, oi.raisedPriorityFilter,
				other, other.getPriority(kb), getRaisedPriorityFilter(other));
	}

	/**
	 * Whether the agent may move away from the other one: never from an agent it does not
	 * collide with; and, when priority counts, not from a lower-priority agent that is moving.
	 */
	public static boolean canSeparate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent other, int priorComp, boolean respectPriority) {
		if (other == oi.oa || !oi.collisionFilter.test(other))
			return false;
		// When this agent outranks the other (priorComp < 0), the other is not waiting, and this
		// one has a seek direction, it keeps its course. Without seekInfo or a seek direction it
		// may always separate.
		if (respectPriority && priorComp < 0 && !other.isWaiting(kb) && seekInfo != null && seekInfo.seekDir != null)
			return false;
		return true;
	}

	/** the velocity another agent is expected to keep: the one it was last steered to */
	public static Vector3d getCollisionVel(OccAgent agent) {
		Steer steer = agent.getLastSteer();
		// A copy, so callers may change it freely; the agent's actual velocity is used when there
		// is no steer or the steer has no velocity.
		return new Vector3d(steer != null && steer.vel != null ? steer.vel : agent.getVel());
	}

	/**
	 * Whether {@code occ} is in a tight space as seen from {@code other}: in a door, on stairs, or
	 * squeezed by its node.
	 */
	public static boolean isInTightSpace(KB kb, OccAgent other, OccAgent occ) {
		ANode node = occ.getOcc().curNode;
		// An agent with no current node counts as being in open space.
		if (node == null)
			return false;
		// Doors, stairs and any node whose squeeze factor is below 1 count as tight.
		return node.isDoor() || node.isStairs() || occ.getOcc().nodeSqueezeFactor < 1;
	}

	/**
	 * Whether the moving agent goes around the idle one; it does not when the idle one stands in a
	 * tight space.
	 */
	public static boolean getYieldToIdler(KB kb, OccAgent mover, OccAgent idler) {
		return !isInTightSpace(kb, mover, idler);
	}

	/**
	 * Whether {@code other} stands in the area that {@code agent} seeks.
	 */
	public static boolean isInGoalSpace(KB kb, OccAgent agent, OccAgent other) {
		ISeekArea area = AiUtil.getCurrentSeekArea(kb, agent);
		// False when the agent seeks no area.
		return area != null && area.contains(kb, other.getLoc());
	}

	/**
	 * Whether {@code occ} is leaving the room that {@code other} is heading into.
	 */
	public static boolean isLeavingGoalSpace(KB kb, OccAgent occ, OccAgent other) {
		ANode room = occ.getOcc().curNode;
		TriPoint otherSeek = getSeekPt(other);
		TriPoint occSeek = getSeekPt(occ);
		// False when either agent follows no path or its seek point lies on no triangle.
		if (room == null || otherSeek == null || occSeek == null || otherSeek.tri == null || occSeek.tri == null)
			return false;
		// occ is in the room and seeks a point outside it, while other is outside the room and
		// seeks a point inside it.
		return otherSeek.tri.node == room && occSeek.tri.node != room && other.getOcc().curNode != room;
	}

	private static TriPoint getSeekPt(OccAgent agent) {
		PathFollow pf = agent.getPathFollow();
		// Null when there is no path follower or it has no path yet.
		return pf != null && pf.getPath() != null ? pf.getSeekPt() : null;
	}

	/**
	 * The near agents that count toward the density ahead: those in front of the agent (along
	 * its seek direction, or its facing without one) that it may collide with.
	 */
	public static Collection<OccAgent> getOccsAffectingDensity(KB kb, OccAgent oa, SeekInfo seekInfo, Senses senses,
			Collection<OccAgent> nearOccs) {
		// Without a seek direction, the agent's facing defines ahead.
		Vector3d ahead = seekInfo.seekDir != null ? seekInfo.seekDir : oa.getDirFacing();
		List<OccAgent> result = new ArrayList<>();
		Point3d pos = oa.getPos();
		for (OccAgent other : nearOccs) {
			if (other == oa)
				continue;
			Point3d p = other.getPos();
			// Only the xy dot product counts: it must be strictly positive, so agents level with
			// or behind the agent are left out.
			if ((p.x - pos.x) * ahead.x + (p.y - pos.y) * ahead.y > 0)
				result.add(other);
		}
		return result;
	}

	/**
	 * A density estimate from the spacing of the others ahead.
	 */
	public static class Density {
		/** occupants per square meter */
		public final double density;
		/** the distance (m) to the nearest one ahead, infinite if none */
		public final double spacing;

		public Density(double density, double spacing) {
			this.density = density;
			this.spacing = spacing;
		}
	}

	/**
	 * The density ahead: each other agent inside the cone ahead (within a few meters) stands for a
	 * cell of the size of its spacing, so the nearest spacing {@code s} gives {@code 1/s^2}.
	 */
	public static Density getDensityFromSpacing(KB kb, OccInfo oi, Point3d pos, Vector2d dir, List<Pair<OccAgent, Point3d>> nearPos) {
		double minSpacing = Double.POSITIVE_INFINITY;
		for (Pair<OccAgent, Point3d> other : nearPos) {
			double dx = other.v2.x - pos.x, dy = other.v2.y - pos.y;
			double d = Math.sqrt(dx * dx + dy * dy);
			// Skipping d == 0 also avoids dividing by zero in the cone test below.
			if (d == 0 || d > DENSITY_RANGE)
				continue;
			// This is the cosine of the angle only when dir has unit length.
			if ((dx * dir.x + dy * dir.y) / d < DENSITY_CONE_COS)
				continue;
			minSpacing = Math.min(minSpacing, d);
		}
		if (Double.isInfinite(minSpacing))
			return new Density(0, minSpacing);
		// Example: the nearest one 0.5 m ahead gives 4 per m^2; none in the cone within 3 m gives
		// 0 with infinite spacing.
		return new Density(1 / (minSpacing * minSpacing), minSpacing);
	}

	/**
	 * Directions around the base direction (in the xy plane), turned by each angle (radians); a
	 * NaN angle gives null, which stands for not moving.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent agent, Vector3d baseDir, double[] angles) {
		// A null or vertical base falls back to +x, so rotating still gives horizontal directions.
		Vector3d base = baseDir != null && (baseDir.x != 0 || baseDir.y != 0) ? baseDir : new Vector3d(1, 0, 0);
		Vector3d[] dirs = new Vector3d[angles.length];
		for (int m = 0; m < angles.length; m++)
			dirs[m] = Double.isNaN(angles[m]) ? null : ASeek.rotate(base, angles[m]);
		return dirs;
	}

	/**
	 * A straight seek curve from the agent to the point its path follower seeks (or along the
	 * predicted direction when it stands on that point).
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, PathFollow pathFollow) {
		Point3d curr = agent.getPos();
		TriPoint seek = pathFollow.getSeekPt();
		LineSeg3D curve;
		// Standing on the seek point, a zero-length segment would have no direction, so a step
		// along the predicted direction is used instead.
		if (Util.epsilonEquals2d(curr, seek.p, 1e-06)) {
			Vector3d nextDir = SteerUtil.getPredictDir(kb, agent, pathFollow);
			Point3d end = new Point3d(curr);
			end.add(nextDir);
			curve = new LineSeg3D(curr, end);
		} else {
			curve = new LineSeg3D(curr, seek.p);
		}
		return Util.generateSeekCurve(kb, agent, curve, true, pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent));
	}
}
