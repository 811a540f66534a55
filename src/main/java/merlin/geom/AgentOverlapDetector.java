package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Finds the occupants of a model that a new or moved occupant would overlap. Keeps its own
 * locator of the occupants; changes are applied when the locator is next used.
 */
public class AgentOverlapDetector {

	private final GeomLocator d_locator;
	/**
	 * Identity-based, so agents that are equal but distinct are tracked separately. Insertion
	 * order is kept. The set is replaced in updateDirty, so the field is not final.
	 */
	private Set<EgressAgent> d_dirty = new LinkedIdentityHashSet<>();

	public AgentOverlapDetector(MerlinData data) {
		d_locator = new GeomLocator(data);
	}

	public synchronized void add(EgressAgent agent) {
		// Only marks the agent. The locator changes at the next updateDirty.
		d_dirty.add(agent);
	}

	public synchronized void remove(EgressAgent agent) {
		// Removed from the locator at once, and dropped from the pending set so a later
		// updateDirty does not put it back.
		d_locator.remove(agent);
		d_dirty.remove(agent);
	}

	public synchronized void update(EgressAgent agent) {
		d_dirty.add(agent);
	}

	/** Applies the pending additions and changes to the locator. */
	public synchronized void updateDirty() {
		if (d_dirty.isEmpty())
			return;
		// Iterates a copy so that an agent marked during an update lands in the new set, not the
		// one being walked. synchronized is reentrant.
		ArrayList<EgressAgent> dirty = new ArrayList<>(d_dirty);
		d_dirty = new LinkedIdentityHashSet<>();
		for (EgressAgent agent : dirty)
			d_locator.update(agent);
	}

	/** The locator of the occupants, brought up to date. */
	public GeomLocator getLocator() {
		// Pending changes are applied first, so queries see every added or moved agent.
		updateDirty();
		return d_locator;
	}

	/**
	 * The occupants whose extent meets a circle of the given radius around the location.
	 * @param shape the shape of the occupant placed (its extent is given by radius)
	 * @param angle its orientation
	 * @param includeAttachedPositions also count occupants attached to vehicles
	 * @param toIgnore occupants not to report (for example the one being moved)
	 */
	public Collection<EgressAgent> detectOverlap(OccProfile.OccShape shape, Point3d loc, double radius,
			double angle, boolean includeAttachedPositions, Predicate<EgressAgent> toIgnore) {
		// Occupants attached to vehicles are found through the locator's invisible option.
		int options = includeAttachedPositions ? GeomLocator.INCLUDE_INVISIBLE : 0;
		// Searches a sphere of the given radius around loc. A null toIgnore reports every occupant
		// found.
		return getLocator().find(new BoundingSphere(loc, radius), EgressAgent.class,
				a -> toIgnore == null || !toIgnore.test(a), options);
	}
}
