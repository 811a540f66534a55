/*
 * Defines a behavior action that destroys a chosen set of attractor triggers. Besides the name,
 * that set is its only state: read through an unmodifiable view, replaced as a whole by
 * setAttractors and exposed as an identity-keyed property. replaceDependency swaps or drops a
 * deleted attractor, and cyclicEquals compares the stored name and the set.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class DestroyAttractor extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 7824814114567292619L;

	/** The trigger objects to destroy. */
	public static final IPropertySet.Prop<Set<Attractor>> PROP_ATTRACTORS = new IPropertySet.Prop<>(
			"DestroyAttractor.ATTRACTORS", Collections.<Attractor>emptySet());

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME,
			PROP_ATTRACTORS});

	/**
	 * Triggers to destroy; takeDepSnapshot links it weakly.
	 */
	private Set<Attractor> d_attractors;

	/**
	 * No stored name, so getName generates one.
	 */
	public DestroyAttractor(Set<Attractor> attractors) {
		super(null);
		d_attractors = attractors;
	}

	@Override
	public DestroyAttractor getRestoreObj() {
		return (DestroyAttractor) clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		// Objects of any other type are ignored; the attractors and stored name are copied through
		// the setters between pauseUpdates and resumeUpdates.
		if (!(obj instanceof DestroyAttractor)) {
			return;
		}
		DestroyAttractor da = (DestroyAttractor) obj;
		pauseUpdates();
		setAttractors(da.d_attractors);
		setName(da.getSetName());
		resumeUpdates();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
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
	
	public Set<Attractor> getAttractors() {
		return Collections.unmodifiableSet(d_attractors);
	}
	
	public void setAttractors(Set<Attractor> attractors) {
		// No pause/resume and no equality check here, so every call fires a change.
		d_attractors = attractors;
		changedEvt();
	}

	@Override
	public String getName() {
		// A stored name wins; otherwise one attractor named Exit gives Destroy Exit, while an
		// empty set or several attractors give Destroy Triggers.
		String name = super.getName();
		if (name != null) {
			return name;
		}
		
		if (d_attractors.size() == 1) {
			return String.format(Intl.intl("Destroy %s"), d_attractors.iterator().next().getName());
		} else {
			return Intl.intl("Destroy Triggers");
		}
	}

	@Override
	public String getSetName() {
		// Only the stored name, without getName's generated fallback.
		return super.getName();
	}
	
	// ==============================================================
	// ICompElement
	// ==============================================================

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		// Keys are matched by identity; any other key gives NOT_SUPPORTED.
		if (property == NamedMerlinObj.NAME) {
			return getName();
		} else if (property == PROP_ATTRACTORS) {
			return getAttractors();
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	@Override
	public @SuppressWarnings("unchecked") <T> void setProperty(Object property, T value) {
		if (property == NamedMerlinObj.NAME) {
			setName((String) value);
		} else if (property == PROP_ATTRACTORS) {
			setAttractors((Set<Attractor>) value);
		}
	}
	
	// ==============================================================
	// IDirectDependent
	// ==============================================================
	
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert old != null;
		// The copy matches by identity, so only the exact old object is removed, and a null or
		// non-Attractor replacement simply drops it; the result goes through setProperty, which
		// fires a change even if old was absent.
		Set<Attractor> newAttractors = new LinkedIdentityHashSet<>(d_attractors);
		newAttractors.remove(old);
		if (replacement != null && replacement instanceof Attractor) {
			newAttractors.add((Attractor) replacement);
		}
		setProperty(PROP_ATTRACTORS, newAttractors);
	}

	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, d_attractors);
	}
	
	// ==============================================================
	// ICyclicSurrogate
	// ==============================================================
	
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		// Equal when the class, stored name and attractor sets match, the sets compared with
		// surrogateSetsEqual and comparedSet passed along.
		if (comparable == this) {
			return true;
		}
		if (comparable == null || getClass() != comparable.getClass()) {
			return false;
		}

		DestroyAttractor comparableAction = (DestroyAttractor) comparable;
		if (!theUtil.equal(getSetName(), comparableAction.getSetName(), comparedSet)) {
			return false;
		}
		if (!theUtil.surrogateSetsEqual(getAttractors(), comparableAction.getAttractors(), comparedSet)) {
			return false;
		}
		return true;
	}
}
