package inferno.sim;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Tracks a set of objects from one update to the next, telling which were added and which
 * removed. An update is {@link #beginUpdate} (which adds the new objects) followed, once the
 * changes are handled, by {@link #endUpdate} (which forgets the removed ones).
 *
 * @param <T> the tracked objects
 * @param <C> extra change information a subclass reports
 */
public class ObjectTracker<T, C> implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final Set<T> d_objs;

	/** tracks objects by identity */
	public ObjectTracker() {
		this(true);
	}

	/**
	 * @param identity compare objects by identity, or else by equals
	 */
	public ObjectTracker(boolean identity) {
		// Comparing by identity tracks equal but distinct objects separately. Both kinds of set
		// keep insertion order, so adds and removes come out in a stable order.
		d_objs = identity ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
	}

	/**
	 * Compares the current objects with the tracked ones.
	 *
	 * @param added receives the new objects
	 * @param removed receives the objects that are gone
	 * @return extra change information (none here)
	 */
	public C beginUpdate(Collection<? extends T> current, Collection<T> added, Collection<T> removed) {
		// The base class reports no current object as removed.
		getAddsAndRemoves(current, added, removed, o -> false);
		return null;
	}

	/**
	 * @param removeFilter current objects that count as removed all the same
	 */
	protected void getAddsAndRemoves(Collection<? extends T> current, Collection<T> added, Collection<T> removed,
			Predicate<? super T> removeFilter) {
		// This set compares objects the same way as the tracked set, so the contains checks below
		// agree.
		Set<T> curr = d_objs instanceof LinkedIdentityHashSet ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
		for (T o : current)
			if (!removeFilter.test(o))
				curr.add(o);
		// Objects the filter rejects are reported as removed even while they are still current.
		for (T o : d_objs)
			if (!curr.contains(o))
				removed.add(o);
		for (T o : curr) {
			if (!d_objs.contains(o)) {
				added.add(o);
			}
		}
		// Adds are remembered at once, but removed objects stay tracked until endUpdate. A second
		// beginUpdate before endUpdate reports them as removed again.
		d_objs.addAll(added);
	}

	/** forgets the removed objects */
	public void endUpdate(Collection<? extends T> removed) {
		d_objs.removeAll(removed);
	}

	/** the tracked objects */
	public Set<T> getObjs() {
		return Collections.unmodifiableSet(d_objs);
	}
}
