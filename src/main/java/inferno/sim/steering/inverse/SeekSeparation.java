package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * While seeking, keeps a comfortable gap to the agents around: a direction costs more the more it
 * would bring the agent inside another's comfort distance within a short time.
 */
public class SeekSeparation {

	/** the time ahead (s) at which the gaps are predicted */
	private static final double LOOKAHEAD_TIME = 0.5;

	/**
	 * Only agents this filter accepts add to the cost.
	 */
	private final Predicate<OccAgent> d_filter;

	public SeekSeparation(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses, Predicate<OccAgent> filter) {
		d_filter = filter;
	}

	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, boolean isSocialDistancing,
			Consumer<OccAgent> highCostOccs) {
		// This behavior never caps the speed; it always returns the full maximum.
		double speed = oi.cache.maxVel;
		// Standing still costs nothing.
		if (dir == null)
			return new double[] { 0, speed };
		double comfort = oi.oa.getComfortDist(kb, oi.squeezeFactor);
		if (comfort <= 0)
			return new double[] { 0, speed };
		Point3d pos = oi.oa.getPos();
		// Example: maxVel 1.2 m/s gives a 0.6 m step along dir.
		double step = speed * LOOKAHEAD_TIME;
		double px = pos.x + dir.x * step, py = pos.y + dir.y * step;
		double r1 = oi.shapeAgents.getEnclosingRadius();
		double maxCost = 0;
		for (OccAgent other : senses.getNearOccs(IdleSeparation.FILTERID, oi)) {
			if (other == oi.oa || !d_filter.test(other))
				continue;
			Vector3d v = InvSteerUtil.getCollisionVel(other);
			Point3d op = other.getPos();
			// The other is assumed to keep its last steered velocity.
			double ox = op.x + v.x * LOOKAHEAD_TIME, oy = op.y + v.y * LOOKAHEAD_TIME;
			double r2 = other.getCollisionShape().getEnclosingRadius();
			// Gaps are between body edges (centre distance minus both radii) and are negative when
			// bodies overlap.
			double gapNow = Math.hypot(op.x - pos.x, op.y - pos.y) - r1 - r2;
			double gap = Math.hypot(ox - px, oy - py) - r1 - r2;
			// only closing in on someone counts
			if (gap >= comfort || gap >= gapNow)
				continue;
			// Example: comfort 0.4 m and a predicted gap of 0.1 m cost 0.75; a gap of 0 or less
			// costs 1.
			double cost = InvSteerUtil.clampCost((comfort - gap) / comfort);
			// Agents costing more than 0.5 are reported, if a consumer is given.
			if (cost > 0.5 && highCostOccs != null)
				highCostOccs.accept(other);
			maxCost = Math.max(maxCost, cost);
		}
		return new double[] { maxCost, speed };
	}
}
