/*
 * A behavior action that picks an occupant's new profile from a weighted urn of profiles, stored
 * in a PropertySet under PROP_PROFILE_DIST. setProperty and getProperty send Prop keys to that
 * property set and the NAME key to the name methods; the name is derived from the urn's profiles
 * and cannot be set. clone builds a new urn from the current weights, and restoreFrom copies each
 * declared property back while updates are paused. Dependency tracking registers the urn's
 * profiles as weak links, and replaceDependency rebuilds the weights when a profile is swapped,
 * folding any weight that is lost into the no-change profile.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/** Choose a new occupant profile. */
public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to null, so a new property set reports no distribution until one is set;
	 * getAllTargetProfiles and clone check for that null.
	 */
	public static final Prop<IUrn<OccProfile>> PROP_PROFILE_DIST = new Prop<>("ChangeProfile.PROFILE_DIST", null);
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_PROFILE_DIST });
	/**
	 * The declared Props that restoreFrom copies one at a time.
	 */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfile.class);

	private PropertySet d_props = new PropertySet();

	public ChangeProfile(IUrn<OccProfile> profileDistribution) {
		// Goes through setProperty, so the initial distribution also fires a change event.
		setProperty(PROP_PROFILE_DIST, profileDistribution);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property instanceof Prop) {
			set((Prop<T>)property, value);
		} else if (property == NAME) {
			setName((String)value);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> void set(Prop<T> prop, T value) {
		d_props.setIfNotDefault(prop, value);
		// Fires on every call, even when the value did not change; the sibling actions return
		// early on equal values instead.
		changedEvt(prop);
	}

	@Override
	public Object getProperty(Object property) {
		if (property instanceof Prop) {
			return get((Prop<?>)property);
		} else if (property == NAME) {
			return getName();
		}
		return ICompElement.NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ChangeProfile)) return;

		ChangeProfile changeProfile = (ChangeProfile)obj;

		// The loop writes d_props directly and bypasses set(), so no per-property changedEvt is
		// raised while updates are paused.
		pauseUpdates();
		for (Prop<?> prop : ALL_PROPS) {
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		}
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public Object clone() {
		IUrn<OccProfile> profiles = get(PROP_PROFILE_DIST);
		IUrn<OccProfile> newProfiles = null;
		// A null distribution stays null in the copy; otherwise the copy gets a new urn built from
		// the same weights.
		if (profiles != null) newProfiles = UrnUtil.newUrn(profiles.getWeights());
		return new ChangeProfile(newProfiles);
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
		Set<OccProfile> targetProfiles = getAllTargetProfiles();
		// With weights {A:2, B:1} the name is plain "Change Profile"; with {A:1} it becomes
		// "Change Profile <" plus A's name plus ">". A null or empty urn also gives the plain
		// name.
		if (targetProfiles.size() == 1) {
			return String.format(Intl.intl("Change Profile <%s>"), targetProfiles.iterator().next().getName());
		} else {
			return Intl.intl("Change Profile");
		}
	}

	@Override
	public void setName(String name) {}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	public Set<OccProfile> getAllTargetProfiles() {
		IUrn<OccProfile> profileUrn = get(PROP_PROFILE_DIST);
		// Returned as an unmodifiable view, so callers cannot change the urn's profiles through
		// it.
		return profileUrn != null ? Collections.unmodifiableSet(profileUrn.getWeights().keySet()) : Collections.<OccProfile>emptySet();
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert old != null;
		if (old instanceof OccProfile) {
			OccProfile replacementProfile = (OccProfile)replacement;
			// Weight from a removed profile, or from one replaced by no-change, is gathered into
			// this profile. Example: {old:3, NO_CHANGE:1, C:2} with a null replacement gives
			// {NO_CHANGE:4, C:2}.
			OccProfile noChange = md.profiles.NO_CHANGE;
			double totalNoChange = 0;

			Map<OccProfile, Double> profiles = get(PROP_PROFILE_DIST).getWeights();
			// Keyed by identity, matching the reference test against old.
			LinkedIdentityHashMap<OccProfile, Double> newProfiles = new LinkedIdentityHashMap<>(profiles.size());

			//map with the desired occprofile as a key
			//keep previous weights
			for (Entry<OccProfile, Double> entry : profiles.entrySet()) {
				if (entry.getKey() == old) {
					if (theUtil.equal(replacementProfile, md.profiles.NO_CHANGE)) {
						// The 0 is a placeholder that keeps the no-change entry; its real weight
						// is written after the loop.
						newProfiles.put(noChange, 0d);
						totalNoChange += entry.getValue();
					} else if (replacementProfile != null) {
						newProfiles.put(replacementProfile, entry.getValue());
					} else {
						totalNoChange += entry.getValue();
					}
				} else if (theUtil.equal(entry.getKey(), md.profiles.NO_CHANGE)) {
					newProfiles.put(noChange, 0d);
					totalNoChange += entry.getValue();
				} else {
					newProfiles.put(entry.getKey(), entry.getValue());
				}
			}
			// When the total is 0, any no-change entry keeps its placeholder weight of 0.
			if (totalNoChange > 0) newProfiles.put(noChange, totalNoChange);
			// Uses setProperty so the new urn fires a change event.
			setProperty(PROP_PROFILE_DIST, UrnUtil.newUrn(newProfiles));
		}
	}


	public void takeDepSnapshot(DepList deps) {
		// Each target profile is a weak dependency; replaceDependency handles the case where one
		// of them is replaced.
		deps.add(DLink.WEAK, getAllTargetProfiles());
	}

	private int surrogateHashCode() {
		int hash = 7;
		// Starts at 7 and multiplies by 31, using only the distribution, which is also the only
		// property cyclicEquals compares.
		hash = 31 * hash + theUtil.hashCode(getProperty(PROP_PROFILE_DIST));
		return hash;
	}

	/**
	 * Compares the distributions through theUtil.equal and passes comparedSet on, so nested
	 * comparisons share it.
	 */
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) {
			return true;
		}

		// Requires the exact same class, so an instance of a subclass is never equal to this.
		if (comparable == null || getClass() != comparable.getClass()) {
			return false;
		}

		final ChangeProfile comparableBehavior = (ChangeProfile)comparable;
		return theUtil.equal(get(PROP_PROFILE_DIST), comparableBehavior.get(PROP_PROFILE_DIST), comparedSet);
	}
}
