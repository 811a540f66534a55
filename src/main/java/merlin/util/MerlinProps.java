package merlin.util;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Observable properties of a tool or builder, edited through property panels. Observers are told
 * which properties (or named changes) changed; changes made between pause() and resume() reach them
 * together, once.
 */
public class MerlinProps extends Observable implements IPropertySet {

	private final PropertySet d_values = new PropertySet();
	private final Set<Object> d_changes = new LinkedHashSet<>();
	/** The changes being sent to observers right now. */
	private Set<Object> d_notifying = Collections.emptySet();
	private int d_pauseCount = 0;
	private Object d_source = null;
	private Object d_notifySource = null;
	/** Held while a change is being made, so that changes it causes are not made again. */
	private boolean d_locked = false;

	@Override
	public <T> T get(Prop<T> prop) {
		return d_values.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		// Setting a defined property to an equal value changes nothing and notifies no one.
		// Setting an undefined property always fires, even to null.
		if (d_values.isDefined(prop) && Objects.equals(d_values.get(prop), val))
			return;
		d_values.set(prop, val);
		firePropChanged(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		// Removing an undefined property fires nothing.
		if (!d_values.isDefined(prop))
			return;
		d_values.remove(prop);
		firePropChanged(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_values.isDefined(prop);
	}

	/**
	 * Places the object the tool makes at a point of a room, with the room's normal there. Only
	 * tools that place objects in rooms support it (they override it).
	 */
	public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " places no object in a room");
	}

	/** Tells the observers that the given property or named change happened. */
	protected void firePropChanged(Object change) {
		// Changes gather in a set, so a property changed several times while paused is reported
		// once.
		d_changes.add(change);
		if (d_pauseCount == 0)
			notifyChanges();
	}

	/**
	 * Takes the change lock; false when it is already held (a change caused by a change in
	 * progress), in which case the caller skips its change. Each successful lock() is followed by
	 * release().
	 */
	protected boolean lock() {
		// This is a flag, not a count. A second lock() fails until release(), and a single
		// release() frees the lock.
		if (d_locked)
			return false;
		d_locked = true;
		return true;
	}

	/** Gives the change lock back. */
	protected void release() {
		d_locked = false;
	}

	/** Holds back notifications until the matching resume(). */
	public void pause() {
		d_pauseCount++;
	}

	/**
	 * Holds back notifications until the matching resume(); the changes made meanwhile are
	 * reported as coming from <code>source</code> (see {@link #wasSource(Object)}).
	 */
	public void pause(Object source) {
		// Only the outermost pause sets the source. After pause(a) then pause(b), the changes are
		// reported as coming from a.
		if (d_pauseCount == 0)
			d_source = source;
		d_pauseCount++;
	}

	public void resume() {
		// A resume() without a pause is ignored, so the count never goes below zero.
		if (d_pauseCount == 0)
			return;
		d_pauseCount--;
		if (d_pauseCount == 0) {
			// Notification happens before the source is cleared, because notifyChanges copies
			// d_source into d_notifySource for wasSource.
			notifyChanges();
			d_source = null;
		}
	}

	private void notifyChanges() {
		if (d_changes.isEmpty())
			return;
		// Copied and cleared before notifying, so changes an observer makes meanwhile go out as
		// their own batch instead of being sent again with this one.
		Set<Object> changes = new LinkedHashSet<>(d_changes);
		d_changes.clear();
		// Saved and restored, so after a nested notification propChanged and wasSource answer for
		// this batch again.
		Set<Object> prevNotifying = d_notifying;
		Object prevSource = d_notifySource;
		d_notifying = changes;
		d_notifySource = d_source;
		try {
			// Observable.notifyObservers does nothing unless the changed flag is set.
			setChanged();
			notifyObservers(changes);
		} finally {
			d_notifying = prevNotifying;
			d_notifySource = prevSource;
		}
	}

	/** True while observers are told of changes that <code>source</code> made. */
	public boolean wasSource(Object source) {
		// Null never matches. Changes made without a source report no source at all.
		return source != null && d_notifySource == source;
	}

	/** True while observers are told of a change of <code>prop</code>. */
	public boolean propChanged(Object prop) {
		// Outside a notification the set is empty, so this is false.
		return d_notifying.contains(prop);
	}

	/** True while observers are told of a change of any of <code>props</code>. */
	public boolean aPropChanged(Object... props) {
		return Arrays.stream(props).anyMatch(d_notifying::contains);
	}

	/**
	 * A weak link from an observer to the props it shows: setting new props moves the observer from
	 * the old props to the new ones, and the props do not keep the observer's owner alive.
	 */
	public static class WeakRef<T extends MerlinProps> {
		private final Observer d_observer;
		private WeakReference<T> d_ref = new WeakReference<>(null);

		public WeakRef(Observer observer) {
			d_observer = observer;
		}

		public void set(T props) {
			T old = d_ref.get();
			// The same props again does nothing, so the observer is not added twice.
			if (old == props)
				return;
			if (old != null)
				old.deleteObserver(d_observer);
			// The props are held weakly. Once they are collected, val() returns null.
			d_ref = new WeakReference<>(props);
			if (props != null)
				props.addObserver(d_observer);
		}

		public T val() {
			return d_ref.get();
		}
	}
}
