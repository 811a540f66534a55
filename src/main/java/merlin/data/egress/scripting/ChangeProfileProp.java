/*
 * A behavior action that sets one occupant-profile property to a given value; both the chosen Prop
 * and the value are stored in a PropertySet. PROP_FILTER decides which profile properties qualify,
 * and PROFILE_PROP defaults to the first entry of OccProfile.PROFILE_PROPS that the filter
 * accepts. Validation, dependency snapshots and dependency replacement are handed to the chosen
 * property through getProfileProp, but only when it is an OccProfile.IProfileProp; otherwise each
 * of them does nothing. Custom serialization writes the Prop's key in place of the Prop object and
 * looks the Prop up again by that key when reading.
 */
package merlin.data.egress.scripting;

import inferno.sim.OccProfileSim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.INamedProp;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ChangeProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ICyclicSurrogate, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Accepts a Prop only if it has a non-empty group display name and a value editor supplier,
	 * and its key maps in OccProfileSim.PROFILE_PROPS_MAP to an IOccProp whose canApply returns
	 * true. A key with no entry in the map gives null, which fails the instanceof test.
	 */
	public static final Predicate<INamedProp> PROP_FILTER = (nprop) -> {
		if (nprop.getGroupDisplayName().isEmpty() || nprop.getValEditorSupplier() == null || !(nprop instanceof Prop<?>)) {
			return false;
		}
		Prop<?> prop = (Prop<?>)nprop;
		Prop<?> simProp = OccProfileSim.PROFILE_PROPS_MAP.get(prop.key);
		if (!(simProp instanceof OccProfileSim.IOccProp<?>)) return false;
		OccProfileSim.IOccProp<?> simOccProp = (OccProfileSim.IOccProp<?>)simProp;
		return simOccProp.canApply();
	};

	/** Profile property that will be changed.  The default value is the first profile property accepted by PROP_FILTER */
	public static final Prop<Prop<?>> PROFILE_PROP = new Prop<>(
			183994674,
			(Prop<?>)OccProfile.PROFILE_PROPS.stream().filter(p -> (p instanceof INamedProp) && PROP_FILTER.test((INamedProp) p)).findFirst().orElse(null));
	/**
	 * Typed Object because the type of the value depends on which profile property is chosen;
	 * defaults to null.
	 */
	public static final Prop<Object> VALUE = new Prop<Object>(1263603, null);

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROFILE_PROP, VALUE });

	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfileProp.class);

	private PropertySet d_props = new PropertySet();


	public ChangeProfileProp(Prop<ValT> prop, ValT value) {
		set(PROFILE_PROP, prop);
		set(VALUE, value);
	}

	/**
	 * The stream stores only the Prop's key, written under a temporary Prop with the same key,
	 * rather than the Prop object itself.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		@SuppressWarnings({ "serial", "unchecked" })
		Prop<?> prop = (Prop<?>)d_props.get(PROFILE_PROP);

		try {
			d_props.set(new Prop<Object>(PROFILE_PROP.key, null), prop != null ? prop.key : null);
			oos.defaultWriteObject();
		} finally {
			// Runs in finally, so the real Prop is put back even if writing fails.
			d_props.setIfNotDefault(PROFILE_PROP, prop);
		}
	}

	private void readObject(ObjectInputStream iis) throws ClassNotFoundException, IOException {
		iis.defaultReadObject();
		@SuppressWarnings("serial")
		Prop<Object> tprop = new Prop<Object>(PROFILE_PROP.key, null);
		Object propKey = d_props.get(tprop);
		// Removes the raw key so that only a resolved Prop can remain under PROFILE_PROP.
		d_props.remove(tprop);

		if (propKey != null) {
			@SuppressWarnings("unchecked")
			Prop<?> prop = OccProfile.PROFILE_PROPS_MAP.get(propKey);
			assert prop != null;
			// When the key is not in PROFILE_PROPS_MAP, PROFILE_PROP is left unset; the assert
			// only fires when assertions are enabled.
			if (prop != null) d_props.setIfNotDefault(PROFILE_PROP, prop);
		}
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		ChangeProfileProp<?> cpp = (ChangeProfileProp<?>)super.clone();
		// super.clone gives a shallow copy, so the copy gets its own property set to keep the two
		// objects from sharing entries.
		cpp.d_props = d_props.clone();

		Prop<?> prop = (Prop<?>)cpp.d_props.get(PROFILE_PROP);
		if (prop instanceof INamedProp) {
			// The value is copied through the chosen property's cloneValue, but only when that
			// property is an INamedProp.
			Object val = ((INamedProp)prop).cloneValue(cpp.d_props.get(VALUE));
			cpp.d_props.setIfNotDefault(VALUE, val);
		}

		return cpp;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ChangeProfileProp)) return;

		ChangeProfileProp<?> changeProfile = (ChangeProfileProp<?>)obj;

		pauseUpdates();
		for (Prop<?> prop : ALL_PROPS) {
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		}
		resumeUpdates();
	}

	@SuppressWarnings("unchecked")
	public void getErrors(Consumer<? super SimError> errors) {
		// Without a domain there is no MerlinData to validate against, so nothing is reported.
		if (this.getDomain() == null) return;

		Prop<?> prop = this.get(PROFILE_PROP);
		if (prop == null) {
			errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("A property must be specified."), Intl.intl("Specify a property to change."), this));
		} else {
			// When a property is chosen but it is not an IProfileProp, no errors are reported at
			// all.
			getProfileProp().ifPresent((pprop) -> pprop.getValueErrors((MerlinData)this.getDomain(), this, this.get(VALUE), errors));
		}
	}

	@Override
	public void setName(String name) {}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	public String getName() {
		Prop<?> prop = get(PROFILE_PROP);
		// For example, a named property with display name D and a value that formats as V gives
		// "Change <D> to V"; a value that formats to null or an empty string gives "Change <D>".
		if (prop instanceof INamedProp) {
			INamedProp nprop = (INamedProp)prop;
			String valueStr = nprop.formatValue(get(VALUE));
			if (valueStr == null || valueStr.isEmpty()) {
				return String.format(Intl.intl("Change <%s>"), nprop.getDisplayName());
			} else {
				return String.format(Intl.intl("Change <%s> to %s"), nprop.getDisplayName(), valueStr);
			}
		} else if (prop != null) {
			return Intl.intl("Change Profile Property");
		} else {
			return Intl.intl("<invalid>");
		}
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME) {
			setName((String)value);
		} else if (property instanceof Prop) {
			set((Prop<T>)property, value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getProperty(Object property) {
		if (property == NAME) {
			return getName();
		} else if (property instanceof Prop) {
			return get((Prop<?>)property);
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	public <T> void set(Prop<T> prop, T value) {
		// An equal value returns early, so no change event fires and no write happens.
		if (Objects.equals(this.get(prop), value)) return;
		d_props.setIfNotDefault(prop, value);
		changedEvt(prop);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	public Prop<?> getProp() {
		return get(PROFILE_PROP);
	}

	public Object getValue() {
		return get(VALUE);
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

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) {
			return true;
		}

		if (comparable == null || getClass() != comparable.getClass()) {
			return false;
		}

		final ChangeProfileProp<?> comparableBehavior = (ChangeProfileProp<?>)comparable;
		// The chosen Props are compared by reference; the values are compared through
		// theUtil.equal with the shared comparedSet.
		return get(PROFILE_PROP) == comparableBehavior.get(PROFILE_PROP)
				&& theUtil.equal(get(VALUE), comparableBehavior.get(VALUE), comparedSet);
	}

	@SuppressWarnings("unchecked")
	public void takeDepSnapshot(DepList deps) {
		// Snapshot work is left to the chosen profile property; if it is not an IProfileProp, no
		// dependencies are recorded.
		getProfileProp().ifPresent((pprop) -> pprop.takeValueDepSnapshot(getValue(), deps));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		getProfileProp().ifPresent((pprop) -> {
			Object oldVal = getValue();
			Object newVal = pprop.replaceValueDependency(md, getValue(), old, replacement);
			// The test is by reference: the value is stored only when replaceValueDependency
			// returns a different object, and set() still skips values that are equal.
			if (oldVal != newVal) {
				set(VALUE, newVal);
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Optional<OccProfile.IProfileProp> getProfileProp() {
		Prop<?> prop = getProp();
		return prop instanceof OccProfile.IProfileProp ? Optional.of((OccProfile.IProfileProp)prop) : Optional.empty();
	}
}
