package merlin.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
* Abstract operation which allows enable/disable without
* destroying the item.
*/
public abstract class AMerlinOp implements MerlinOp {
	/**
	 * Identity-based set, so the same listener object is held once and distinct but equal
	 * listeners are all kept, in insertion order.
	 */
	private final Set<PropertyChangeListener> d_listeners;
	/** Enabled/Disabled state; enabled unless a subclass changes it. */
	private boolean d_enabled = true;

	/** Default constructor. */
	public AMerlinOp() { d_listeners = new LinkedIdentityHashSet<>(); }

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) { d_listeners.add(listener); }
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) { d_listeners.remove(listener); }

	@Override
	public void setEnabled(boolean enabled) {
		// Setting the same state again fires no event.
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		// The old value is the negation of the new one, which is exact only because the state is
		// boolean and really changed.
		fireEvt("ENABLED_CHANGED", !d_enabled, d_enabled);
	}
	@Override
	public boolean isEnabled() { return d_enabled; }

	/**
	 * Method for subclasses to invoke to notify that a property has changed.
	 * Default implementation just forwards the event to observers.
	 * @param propName The property that changed.
	 * @param oldVal The old value of that property.
	 * @param newVal The new value of that property.
	 */
	protected void fireEvt(String propName, Object oldVal, Object newVal) {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, propName, oldVal, newVal);
		// Listeners are called in registration order on the caller's thread; adding or removing a
		// listener from inside a callback modifies the set during iteration.
		for (PropertyChangeListener listener : d_listeners) {
			listener.propertyChange(evt);
		}
	}
}
