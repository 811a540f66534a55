package inferno.sim.steering.inverse;

import inferno.data2.WingedEdge;
import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * While seeking, keeps a small gap to the walls: a direction costs more the closer it would bring
 * the agent's edge to a near wall within a short time.
 */
public class SeekWallSeparation {

	/** the time ahead (s) at which the distance is predicted */
	private static final double LOOKAHEAD_TIME = 0.5;

	/**
	 * Half the agent's comfort distance, fixed when the behavior is built.
	 */
	private final double d_comfort;

	public SeekWallSeparation(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		d_comfort = getWallComfortDist(kb, oi);
	}

	private static double getWallComfortDist(KB kb, OccInfo oi) {
		return 0.5 * oi.oa.getComfortDist(kb, oi.squeezeFactor);
	}

	/** how far (m) walls are sensed for this behavior */
	public static double getWallSensingRadius(KB kb, OccInfo oi, double fov) {
		// Far enough to hold every wall the agent's edge could come within comfort of during the
		// look-ahead step.
		return oi.shapeGeom.getEnclosingRadius() + getWallComfortDist(kb, oi) + oi.cache.maxVel * LOOKAHEAD_TIME;
	}

	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, boolean isSocialDistancing) {
		double speed = oi.cache.maxVel;
		if (dir == null || d_comfort <= 0)
			return new double[] { 0, speed };
		Point3d pos = oi.oa.getPos();
		double step = speed * LOOKAHEAD_TIME;
		double px = pos.x + dir.x * step, py = pos.y + dir.y * step;
		double r = oi.shapeGeom.getEnclosingRadius();
		double maxCost = 0;
		for (WingedEdge wall : senses.getNearWalls(kb, oi)) {
			Point3d a = wall.p1(), b = wall.p2();
			double now = distToSeg(pos.x, pos.y, a, b) - r;
			double then = distToSeg(px, py, a, b) - r;
			// Only walls that the step brings closer, and within comfort, count. Example: comfort
			// 0.2 m and a predicted gap of 0.05 m cost 0.75.
			if (then >= d_comfort || then >= now)
				continue;
			maxCost = Math.max(maxCost, InvSteerUtil.clampCost((d_comfort - then) / d_comfort));
		}
		return new double[] { maxCost, speed };
	}

	/**
	 * Planar distance from (x, y) to segment ab. The projection is clamped to the ends, and a
	 * zero-length wall counts as the point a.
	 */
	private static double distToSeg(double x, double y, Point3d a, Point3d b) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double len2 = ex * ex + ey * ey;
		double t = len2 == 0 ? 0 : ((x - a.x) * ex + (y - a.y) * ey) / len2;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(x - (a.x + t * ex), y - (a.y + t * ey));
	}
}
