/*
 * Handles a target spot that several agents may compete for. While no winner is set, agents file
 * requests with their distance. `resolveReservations` picks the smallest distance, with the lower
 * id winning ties, stores the winner, counts the losers and drops all pending requests. A cancel
 * by the winner only sets a flag; the next resolve or `setWinner` reopens the target and resets
 * the conflict count.
 */
package inferno.data2;

import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public class OccTarget implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int id;
	public final String name;
	public final TriPoint location;
	public final Vector3d orient;
	public final double priority;

	private Map<Integer, Double> d_reservations = new LinkedHashMap<>();
	/**
	 * A value of -1 marks the target as open.
	 */
	private int d_chosenOcc = -1;
	private int d_nReserveConflicts = 0;
	private double d_reserveTime;
	
	private boolean d_cancelReservation = false;

	public OccTarget(int id, String name, TriPoint loc, Vector3d orient, double priority) {
		this.id = id;
		this.name = name;
		this.location = loc;
		this.orient = orient;
		this.priority = priority;
	}

	public PointSeekArea asSeekArea() {
		return new PointSeekArea(location, .5, orient, 0);
	}

	public boolean isOpen() {
		return d_chosenOcc == -1;
	}

	public boolean isReserved() {
		return d_chosenOcc != -1;
	}

	public boolean isReserved(OccAgent agent) {
		return d_chosenOcc == agent.getId();
	}

	/**
	 * Fails once a winner is chosen; a repeated request from the same agent replaces its earlier
	 * distance.
	 */
	protected boolean requestReservation(KB kb, OccAgent agent, double dist) {
		if (!isOpen()) {
			return false;
		}
		// not using kb field here
		// synchronized against simultaneous requests
		synchronized (d_reservations) {
			d_reservations.put(agent.getId(), dist);
		}
		return true;
	}

	/**
	 * The winner's cancel is deferred: `d_chosenOcc` stays set until `fulfillCancellation` runs.
	 * While the target is open, this removes a pending request and reports whether one existed. An
	 * agent that lost gets false.
	 */
	protected boolean cancelReservation(KB kb, OccAgent agent) {
		if (agent.getId() == d_chosenOcc) {
			// set flag
			synchronized (this) {
				d_cancelReservation = true;
			}
			return true;
		} else if (isOpen()) {
			// is the thing in our reservation map?
			// then remove it.
			synchronized (d_reservations) {
				return d_reservations.remove(agent.getId()) != null;
			}
		} else {
			return false;
		}
	}
	
	protected boolean isCanceled() {
		return d_cancelReservation;
	}

	protected void resolveReservations(KB kb) {
		// Runs first so that a cancelled target reopens even when no new requests are pending.
		fulfillCancellation(kb);
		if (d_reservations.isEmpty())
			return;
		// Example: requests {7: 3.0, 4: 3.0, 9: 1.5} pick 9; without 9, agent 4 beats 7 by lower
		// id.
		Pair<Integer, Double> bestEntry = d_reservations.entrySet().stream()
				.map((e)-> new Pair<>(e.getKey(), e.getValue()))
				.min(OccTarget::compareEntries).get();
		setWinner(kb, bestEntry.v1);
	}

	private void fulfillCancellation(KB kb) {
		if (d_cancelReservation) {
			d_cancelReservation = false;
			d_chosenOcc = -1;
			d_reserveTime = kb.getCurrentSimTime();
			d_nReserveConflicts = 0;
		}
	}

	protected boolean setWinner(KB kb, Integer choice) {
		fulfillCancellation(kb);
		Double dist = d_reservations.get(choice);
		assert dist != null;
		if (dist == null)
			return false;
		d_chosenOcc = choice;
		if (!d_reservations.isEmpty()) {
			// Losers are all requests except the winner, e.g. 3 requests give 2. The map is
			// replaced, so losers must request again.
			d_nReserveConflicts = d_reservations.size() - 1;
			d_reservations = new LinkedHashMap<>();
			d_reserveTime = kb.getCurrentSimTime();
		} else {
			d_nReserveConflicts = 0;
		}
		return true;
	}

	private static int compareEntries(Pair<Integer, Double> e1, Pair<Integer, Double> e2) {
		return compareEntries(e1.v1, e1.v2, e2.v1, e2.v2);
	}

	private static int compareEntries(int occ1, double dist1, int occ2, double dist2) {
		int comp = Double.compare(dist1, dist2);
		if (comp != 0) {
			return comp;
		} else {
			// equal distances are ordered by occupant id
			return Integer.compare(occ1, occ2);
		}
	}

	protected int compare(int occ1, int occ2) {
		Double dist1 = d_reservations.get(occ1);
		Double dist2 = d_reservations.get(occ2);
		assert dist1 != null && dist2 != null;
		// An agent without a recorded distance sorts after one that has a distance.
		if (dist1 == null && dist2 == null) {
			return Integer.compare(occ1, occ2);
		} else if (dist1 == null) {
			return 1;
		} else if (dist2 == null) {
			return -1;
		}
		return compareEntries(occ1, dist1, occ2, dist2);
	}
	
	public int getReservedOcc() {
		return d_chosenOcc;
	}

	public int getNumReserveConflicts() {
		return d_nReserveConflicts;
	}

	public double getLastResolveTime() {
		return d_reserveTime;
	}

	@Override
	public String toString() {
		return name;
	}
}
