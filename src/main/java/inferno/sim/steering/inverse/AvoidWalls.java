package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Predicates;

/**
 * Walls ahead: the cost of a direction rises as the distance the agent's shape can travel that
 * way before touching a wall drops below its stopping distance; the speed is limited so that it can
 * stop before the wall.
 */
public class AvoidWalls {

	/** how far beyond the stopping distance walls are looked for (m) */
	private static final double LOOKAHEAD_MARGIN = 0.5;

	private final double d_maxDist;

	public AvoidWalls(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo) {
		double stopDist = OccAgent.calcStopDist(oi.cache.maxVel, Math.max(1e-6, oi.oa.getMaxStopAccel(kb)));
		// Example: a 1.2 m stop distance and a 0.3 m radius look 2.0 m ahead; the stop distance is
		// capped at 10 m.
		d_maxDist = Math.min(stopDist, 10.0) + LOOKAHEAD_MARGIN + oi.shapeGeom.getEnclosingRadius();
	}

	/**
	 * @param separating whether the agent is separating from others
	 * @param preferred whether dir is the preferred direction
	 * @return {cost, max speed}; a cost of 1 means the agent is against a wall that way
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean separating, Vector3d dir, boolean preferred) {
		// Standing still never meets a wall.
		if (dir == null || dir.lengthSquared() == 0)
			return new double[] { 0, oi.cache.maxVel };
		Senses.WallHit hit = senses.senseNearestWallHit(kb, oi.oa.getLoc(), dir, d_maxDist,
				getPathFilter(senses, seekInfo), oi.shapeGeom, oi.shapeGeomDefault);
		if (hit == null)
			return new double[] { 0, oi.cache.maxVel };
		if (hit.wall == null) {
			// already (slightly) inside a wall: moving is allowed, the move itself slides out
			return new double[] { 0.5, oi.cache.maxVel };
		}
		// Touching a wall blocks the direction, at speed 0.
		if (hit.dist <= 1e-6)
			return new double[] { 1, 0 };
		double[] cost = InvSteerUtil.getCost(kb, oi, hit.dist);
		// Capped just below 1, so a wall ahead always costs less than touching one.
		return new double[] { Math.min(cost[0], 1 - 1e-3), cost[1] };
	}

	static Predicate<PathChange> getPathFilter(Senses senses, SeekInfo seekInfo) {
		// The wall slider's filter takes precedence over the transient filter.
		if (senses.getWallSlider() != null)
			return senses.getWallSlider().getEdgeFilter();
		return seekInfo.transientPathFilter != null ? seekInfo.transientPathFilter : Predicates.alwaysTrue();
	}

	/** the direction to face for the chosen direction; null when not moving */
	public Vector3d getGoalOrient(Vector3d bestDir) {
		if (bestDir == null || bestDir.lengthSquared() == 0)
			return null;
		return new Vector3d(bestDir);
	}

	/**
	 * Slides a direction along the walls the agent stands against, so it does not push into them.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent agent, Senses senses, Vector3d dir) {
		WallSlider slider = senses.getWallSlider();
		// Returns a copy either way, so the caller may change the result.
		if (slider == null)
			return new Vector3d(dir);
		return slider.slide(new Vector3d(dir), true);
	}
}
