package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * An estimate of who is heading to a door, for each direction: the agents whose planned path ends
 * at the door, in order of their remaining distance, where the waiting part of the line begins,
 * and how fast the door lets agents through.
 */
public class DoorQueueEstimate implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** the time span over which the actual flowrate is measured (s) */
	private static final double FLOW_WINDOW = 10.0;

	public final ANode door;
	private final OccQueue d_positive;
	private final OccQueue d_negative;

	public DoorQueueEstimate(KB kb, ANode door) {
		this.door = door;
		d_positive = new OccQueue(door, DoorDir.POSITIVE);
		d_negative = new OccQueue(door, DoorDir.NEGATIVE);
	}

	public OccQueue getQueue(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? d_positive : d_negative;
	}

	/** empties both queues before they are refilled */
	public void reset(KB kb) {
		// Only the agent lists are cleared; the flow samples and the queue start time carry over,
		// so measurement spans refills.
		d_positive.occs.clear();
		d_negative.occs.clear();
	}

	/** orders the queues and updates where the lines begin and the flowrates */
	public void finish(KB kb) {
		d_positive.finish(kb);
		d_negative.finish(kb);
	}

	public static class OccDist implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public final OccAgent occ;
		public final double dist;

		public OccDist(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}

		@Override
		public String toString() {
			return occ + "@" + dist;
		}
	}

	/**
	 * The flowrates of one direction of a door (occupants per second).
	 */
	public static class Flowrate implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private double d_nominal;
		private double d_actual;
		private double d_optimistic;

		/** the rate the door allows by its width and flow limit */
		public double getNominal() {
			return d_nominal;
		}

		/** the rate measured over the last seconds */
		public double getActual() {
			return d_actual;
		}

		/** the measured rate, or the nominal one while too little has been measured */
		public double getOptimistic() {
			return d_optimistic;
		}
	}

	public static class OccQueue implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		public final ANode door;
		public final DoorDir dir;
		private final List<OccDist> occs = new ArrayList<>();
		private final Flowrate d_flowrate = new Flowrate();
		private int d_queueBegin = -1;
		/** (time, crossings so far) samples for the actual flowrate */
		private final Deque<double[]> d_usage = new ArrayDeque<>();
		/** since when agents have been waiting in line (NaN: nobody waits) */
		private double d_tQueueStart = Double.NaN;

		public OccQueue(ANode door, DoorDir dir) {
			this.door = door;
			this.dir = dir;
		}

		/**
		 * Only add takes the lock; the other methods do not.
		 */
		public synchronized void add(OccAgent occ, double dist) {
			occs.add(new OccDist(occ, dist));
		}

		public OccDist get(int ix) {
			return occs.get(ix);
		}

		public int size() {
			return occs.size();
		}

		/**
		 * The agent's place in the queue, or, when it is not in it, -(p+1) where p is the place its
		 * distance would give it.
		 */
		public int getQueuePosition(OccAgent agent, double dist) {
			// Expects the order left by finish; e.g. distances 1, 3, 5 and an absent agent at 3
			// give place 2, returned as -3, since an equal distance places it after the agents
			// already there.
			int ins = occs.size();
			for (int m = 0; m < occs.size(); m++) {
				OccDist od = occs.get(m);
				if (od.occ == agent)
					return m;
				if (ins == occs.size() && od.dist > dist)
					ins = m;
			}
			return -(ins + 1);
		}

		/** the index of the first agent waiting in line, or -1 if nobody waits */
		public int getQueueBegin() {
			return d_queueBegin;
		}

		public Flowrate getFlowrate() {
			return d_flowrate;
		}

		/**
		 * Whether the agent is standing in line at the door: held by the door's queue, or waiting
		 * in a room next to the door.
		 */
		public static boolean isQueuing(KB kb, OccAgent agent, ANode door) {
			DoorQueue dq = door.doorQueue;
			if (dq != null && dq.contains(agent))
				return true;
			return agent.isWaiting(kb) && agent.getOcc().curNode != null && agent.getOcc().curNode.isAdjacent(door);
		}

		void finish(KB kb) {
			// Nearest first; the line begins at the first agent in that order that is queuing.
			occs.sort(Comparator.comparingDouble(o -> o.dist));
			d_queueBegin = -1;
			for (int m = 0; m < occs.size(); m++) {
				if (isQueuing(kb, occs.get(m).occ, door)) {
					d_queueBegin = m;
					break;
				}
			}

			DoorQueue dq = door.doorQueue;
			double now = kb.getCurrentSimTime();
			// Without a door queue the door sets no limit: all three rates are infinite.
			double nominal = dq != null ? dq.getNominalFlowrate(kb, dir) : Double.POSITIVE_INFINITY;
			d_flowrate.d_nominal = nominal;
			if (dq == null) {
				d_flowrate.d_actual = nominal;
				d_flowrate.d_optimistic = nominal;
				return;
			}
			int count = dq.getUsage(dir).get();
			d_usage.addLast(new double[] { now, count });
			// Drops the oldest sample while the next is still at least FLOW_WINDOW old, keeping
			// one that spans the window. E.g. samples (0, 0), (5, 4), (12, 10) and now (16, 12):
			// (0, 0) goes, and the rate is (12 - 4) / 11 = 0.73.
			while (d_usage.size() > 1) {
				double[] head = d_usage.removeFirst();
				if (now - d_usage.peekFirst()[0] < FLOW_WINDOW) {
					d_usage.addFirst(head);
					break;
				}
			}
			double[] first = d_usage.peekFirst();
			double span = now - first[0];
			// The very first sample gives span 0 and an actual rate of 0.
			d_flowrate.d_actual = span > 0 ? (count - first[1]) / span : 0;
			// until agents have waited in line for a whole window, the door is assumed to reach
			// its nominal rate
			if (d_queueBegin == -1)
				d_tQueueStart = Double.NaN;
			else if (Double.isNaN(d_tQueueStart))
				d_tQueueStart = now;
			// The measured rate alone counts only once agents have waited a whole window and the
			// samples span one; before that the nominal rate is the floor.
			boolean measured = !Double.isNaN(d_tQueueStart) && now - d_tQueueStart >= FLOW_WINDOW && span >= FLOW_WINDOW;
			d_flowrate.d_optimistic = measured ? d_flowrate.d_actual : Math.max(d_flowrate.d_actual, nominal);
		}
	}
}
