package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;

import java.util.List;

import javax.vecmath.Point3d;

/**
 * Follows the paths of a planner: asks the planner for a (new) path when it wants one, and keeps
 * track of which point of the path the agent is seeking now.
 */
public class PathFollow implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** debug property (of the agent) holding the search details of the last path */
	public static final String PATH_DEBUG = "PATH_DEBUG";

	/** the distance (m) at which a seek point counts as reached */
	private static final double ARRIVE_DIST = 0.05;

	/**
	 * What a path follower reports at the end of a step.
	 */
	public static class Status implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/** the planner's status, or null */
		public final IPathPlanner.IStatus plannerStatus;
		/** the distance left along the known part of the path (NaN when unknown) */
		public final double remainingDist;
		/** the point being sought, or null */
		public final TriPoint seekPt;

		public Status(IPathPlanner.IStatus plannerStatus, double remainingDist, TriPoint seekPt) {
			this.plannerStatus = plannerStatus;
			this.remainingDist = remainingDist;
			this.seekPt = seekPt;
		}
	}

	/**
	 * Shared by all callers; its fields are final.
	 */
	public static final Status UNKNOWN_STATUS = new Status(null, Double.NaN, null);

	private final IPathPlanner d_planner;
	private IPath d_path;
	private int d_seekIx;

	public PathFollow(KB kb, OccAgent agent, IPathPlanner planner) {
		d_planner = planner;
	}

	public IPathPlanner getPathPlanner() {
		return d_planner;
	}

	public IPath getPath() {
		return d_path;
	}

	/**
	 * Updates the path (when the planner wants a new one, or there is none yet) and moves the seek
	 * point on past the points the agent has reached.
	 *
	 * @throws LostException when no path can be found
	 */
	public void planPath(KB kb, OccAgent agent) throws LostException {
		// With no path yet, the planner is forced, and a path is asked for even when update
		// returns false.
		boolean force = d_path == null;
		if (d_planner.update(kb, agent, force) || d_path == null) {
			IPath path = d_planner.getPath(kb, agent, force);
			// An empty path counts as none; the path is dropped before throwing, so the next call
			// forces a new one.
			if (path == null || path.getNumPoints(false) == 0) {
				d_path = null;
				throw new LostException("no path for " + agent);
			}
			d_path = path;
			// Point 0 is where the agent stood, so seeking starts at the second point; a one-point
			// path seeks its only point.
			d_seekIx = path.getNumPoints(false) > 1 ? 1 : 0;
			// Without new debug details, the ones from an earlier path stay in place.
			if (path.getDebugInfo() != null)
				kb.getProps().setDbg(agent.getOcc(), PATH_DEBUG, path.getDebugInfo());
		}
		// Runs on every call, not only after a new path, so the seek point follows the agent each
		// step.
		advance(agent);
		kb.getProps().setDbg(agent.getOcc(), "pt_seek", getSeekPt() != null ? new Point3d(getSeekPt().p) : null);
	}

	/**
	 * Moves past every point that the agent has reached: points within the arrival distance, and
	 * points the agent has walked beyond (measured along the segment leading to them).
	 */
	private void advance(OccAgent agent) {
		// The last point is never moved past; seeking stays on it even once it is reached.
		int last = d_path.getNumPoints(false) - 1;
		Point3d pos = agent.getPos();
		while (d_seekIx < last) {
			IPathSeek seek = d_path.pointAt(d_seekIx);
			Point3d p = seek.getSeekPt().p;
			double dx = pos.x - p.x, dy = pos.y - p.y;
			// Only x and y count. With 0.05 m this compares against 0.0025 m².
			boolean reached = dx * dx + dy * dy <= ARRIVE_DIST * ARRIVE_DIST;
			if (!reached && d_seekIx > 0) {
				// past the point: beyond it along the segment from the previous point
				Point3d prev = d_path.pointAt(d_seekIx - 1).getSeekPt().p;
				double sx = p.x - prev.x, sy = p.y - prev.y;
				double len2 = sx * sx + sy * sy;
				// The agent's position is projected onto prev→p; a parameter of 1 or more means
				// beyond p. Example: prev (0,0), p (2,0), agent (2.1,0.5) gives 4.2/4 = 1.05,
				// reached. A zero-length segment never counts.
				reached = len2 > 0 && ((pos.x - prev.x) * sx + (pos.y - prev.y) * sy) / len2 >= 1;
			}
			if (!reached && seek.getTargetDoor() != null && seek.getSeekPt().tri != null) {
				// a door point counts as reached once the agent is in the room behind the door
				ANode cur = agent.getOcc().curNode;
				// At index 0 the previous point is the point itself, so this test cannot pass
				// there.
				reached = cur != null && cur == seek.getSeekPt().tri.node && cur != d_path.pointAt(d_seekIx - 1 < 0 ? 0 : d_seekIx - 1).getSeekPt().tri.node;
			}
			if (!reached)
				break;
			d_seekIx++;
		}
	}

	/** the point of the path being sought */
	public IPathSeek getSeek() {
		// planPath keeps d_seekIx within the known points while a path is set.
		return d_path == null ? null : d_path.pointAt(d_seekIx);
	}

	public TriPoint getSeekPt() {
		IPathSeek seek = getSeek();
		return seek == null ? null : seek.getSeekPt();
	}

	/** the point after the one being sought (the last point stays its own next point) */
	public IPathSeek getNextSeek() {
		if (d_path == null)
			return null;
		// Clamped so the last point is its own next point.
		int ix = Math.min(d_seekIx + 1, d_path.getNumPoints(false) - 1);
		return d_path.pointAt(ix);
	}

	public TriPoint getNextSeekPt() {
		IPathSeek seek = getNextSeek();
		return seek == null ? null : seek.getSeekPt();
	}

	/**
	 * Adds the points of the path from the one being sought on, until the distance along them
	 * from {@code from} reaches {@code dist}.
	 *
	 * @param fuzzy include the estimated part of the path
	 * @param clip end the last point exactly at the distance
	 */
	public void getSeekPoints(KB kb, Point3d from, double dist, boolean fuzzy, boolean clip, List<Point3d> out) {
		if (d_path == null)
			return;
		// The fuzzy count is at least the known count, so d_seekIx lies within it.
		int n = d_path.getNumPoints(fuzzy);
		double total = 0;
		Point3d prev = from;
		for (int m = d_seekIx; m < n; m++) {
			Point3d p = d_path.pointAt(m).getSeekPt().p;
			double seg = prev.distance(p);
			// The first point is always added whole, even beyond dist. Example: points 1, 3 and 6
			// m along a line from `from`, dist 4: adds 1 and 3, then clips the segment to 6 at
			// (4-3)/3, giving the point at 4.
			if (total + seg >= dist && m > d_seekIx) {
				// A zero-length segment would divide by zero, so its point is added whole.
				if (clip && seg > 0) {
					Point3d c = new Point3d();
					c.interpolate(prev, p, (dist - total) / seg);
					out.add(c);
				} else {
					out.add(new Point3d(p));
				}
				return;
			}
			out.add(new Point3d(p));
			total += seg;
			prev = p;
		}
	}

	/**
	 * The distance from the agent along the rest of the path.
	 *
	 * @param fuzzy include the estimated part of the path
	 */
	public double getRemainingDistance(OccAgent agent, boolean fuzzy) {
		if (d_path == null)
			return Double.NaN;
		int n = d_path.getNumPoints(fuzzy);
		double total = 0;
		Point3d prev = agent.getPos();
		// Math.min keeps the start index within n.
		for (int m = Math.min(d_seekIx, n); m < n; m++) {
			Point3d p = d_path.pointAt(m).getSeekPt().p;
			total += prev.distance(p);
			prev = p;
		}
		// Equal counts mean the estimated tail has no points of its own, so its length is added as
		// the difference. Example: 40 m with the tail, 25 m without, adds 15.
		if (fuzzy && d_path.getNumPoints(true) == d_path.getNumPoints(false)) {
			// the estimated tail may be known only by its length
			total += d_path.length(true) - d_path.length(false);
		}
		return total;
	}

	/** the distance from the agent along the planned part of the path */
	public double getRemainingKnownDistance(OccAgent agent) {
		return getRemainingDistance(agent, false);
	}

	public Status getStatus(KB kb, OccAgent agent) {
		// NaN distance without a path, matching UNKNOWN_STATUS.
		return new Status(d_planner.getStatus(kb, agent), d_path == null ? Double.NaN : getRemainingDistance(agent, true), getSeekPt());
	}
}
