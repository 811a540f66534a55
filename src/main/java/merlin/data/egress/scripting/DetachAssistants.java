/*
 * Defines a behavior action for detaching assistants that has a fixed localized name: setName
 * ignores its value and NAME is the only listed property type. Any two instances compare equal by
 * class alone. Undo goes through a clone and restoreFrom, which copies each property in ALL_PROPS
 * from the snapshot's property set.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class DetachAssistants extends AMerlinObj implements IBehaviorAction {
	private static final long serialVersionUID = 0x1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME});
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);

	/**
	 * Property store that clone replaces and restoreFrom fills.
	 */
	private PropertySet  d_props = new PropertySet();

	@Override
	public DetachAssistants clone() {
		var clone = (DetachAssistants) super.clone();
		// Puts d_props.clone() on the clone so the snapshot from getRestoreObj does not hold this
		// object's PropertySet reference.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public DetachAssistants getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		// Any other type is ignored; each ALL_PROPS entry is copied with setIfNotDefault between
		// pauseUpdates and resumeUpdates.
		if (!(obj instanceof DetachAssistants ao)) {
			return;
		}

		pauseUpdates();
		for (IPropertySet.Prop prop : ALL_PROPS) {
			d_props.setIfNotDefault(prop, ao.d_props.get(prop));
		}
		resumeUpdates();
	}

	// ==============================================================
	// Interface methods
	// ==============================================================

	@Override
	public boolean surrogateEquals(Object comparable) {
		// No instance state takes part, so any two instances are equal.
		return comparable == this
				|| (comparable != null && comparable.getClass().equals(getClass()));
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public String getName() {
		return Intl.intl("Detach assistants");
	}

	@Override
	public void setName(String name) {
		// the name is fixed, so the value is ignored
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		// Prop keys are tested first and sent to get; NAME gives the fixed label and anything else
		// NOT_SUPPORTED.
		if (property instanceof IPropertySet.Prop<?>) {
			return get((IPropertySet.Prop<?>) property);
		}

		if (property == NamedMerlinObj.NAME) {
			return getName();
		}

		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property instanceof IPropertySet.Prop<?>) {
			set((IPropertySet.Prop<T>) property, value);
		} else if (property == NamedMerlinObj.NAME) {
			setName((String) value);
		}
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return null;
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
	}

}
