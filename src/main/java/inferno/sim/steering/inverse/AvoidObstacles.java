package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * Impeding areas ahead (blocked or slow ground): a direction costs as much as it slows the agent
 * down over the sensing distance, against moving at its full speed.
 */
public class AvoidObstacles {

	/** the time ahead (s) over which hazards are sensed */
	private static final double SENSE_TIME = 2.0;

	private final double d_senseDist;

	public AvoidObstacles(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo) {
		d_senseDist = getSensingRadius(kb, oi);
	}

	public static double getSensingRadius(KB kb, OccInfo oi) {
		// The floor keeps a zero or negative acceleration out of the stop-distance calculation.
		double stopDist = OccAgent.calcStopDist(oi.cache.maxVel, Math.max(1e-6, oi.oa.getMaxStopAccel(kb)));
		// Example: maxVel 1.5 and stop distance 0.8 give max(0.8, 3.0) = 3.0 m plus the shape
		// radius.
		return Math.max(Math.min(stopDist, 10.0), oi.cache.maxVel * SENSE_TIME) + oi.shapeGeom.getEnclosingRadius();
	}

	/**
	 * @return {cost, max speed}: 0 when the way is clear, towards 1 as the ground slows the agent
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean separating, Vector3d dir, boolean preferred) {
		double maxVel = oi.cache.maxVel;
		if (maxVel <= 0 || d_senseDist <= 0)
			return new double[] { 0, maxVel };
		double time = senses.senseGeomTravelTime(kb, oi, dir, d_senseDist, AvoidWalls.getPathFilter(senses, seekInfo));
		// Impassable or unknown ground blocks the direction, at speed 0.
		if (Double.isInfinite(time) || Double.isNaN(time))
			return new double[] { 1, 0 };
		double freeTime = d_senseDist / maxVel;
		// Example: 3 m at 1.5 m/s is 2 s free; a sensed 4 s costs 1 − 2/4 = 0.5.
		double cost = time <= freeTime ? 0 : InvSteerUtil.clampCost(1 - freeTime / time);
		return new double[] { cost, maxVel };
	}
}
