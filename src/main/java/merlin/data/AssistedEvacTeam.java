/*
 * Keeps an assisted-evacuation team's name, description, tags and ordered list of agents to assist
 * in one PropertySet, and setting any Prop through it fires a change event for that prop. clone
 * and getRestoreObj snapshot that state, and restoreFrom puts a snapshot's property set back. The
 * static removal methods walk every team under the app data's assistedEvacTeams composite, insert
 * an undo entry, and then prune each team's list. cyclicEquals, takeDepSnapshot and
 * replaceDependency let the dependency code compare teams, record the agents and tags a team
 * points to, and swap one for a replacement.
 */
package merlin.data;

import inferno.data2.ai.AssistOccupantsOrder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * An AssistedEvacTeam keeps track of occupants that are receiving assistance during evacuation
 * from a team or individuals that have been assigned specifically to help evacuate designated occupants.
 */
public class AssistedEvacTeam extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = -1921363056388890558L;

	// Static Props
	public static final Prop<String> PROP_NAME = new Prop<>("AssistedEvacTeam.NAME", "");
	public static final Prop<String> PROP_DESC = new Prop<>("AssistedEvacTeam.DESC", "");
	/**
	 * Ordered agents the team assists; the removal and add methods below change the stored list
	 * and then set it again so a change event fires.
	 */
	public static final Prop<List<EgressAgent>> PROP_OCC_ASSIST_ORDER = new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
	
	/** @deprecated for reference only */ @Deprecated public static final Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST = new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
	/** @deprecated for reference only */ @Deprecated public static final Prop<Boolean> PROP_ASSIST_ALL = new Prop<>("AssistedEvacTeam.ASSIST_ALL", Boolean.TRUE);
	/** @deprecated for reference only */ @Deprecated public static final Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER = new Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.DISTANCE);
	
	/**
	 * Collects the class's public static props and leaves the three deprecated ones out of the
	 * list.
	 */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.<Prop<?>>getAllDeclaredPublicStaticProps(AssistedEvacTeam.class)
	        .stream()
			.filter(Filters.reject(PROP_OCCS_TO_ASSIST, PROP_ASSIST_ORDER, PROP_ASSIST_ALL))
			.collect(Collectors.toList());

	/**
	 * Adds the shared tags prop, so getPropTypes reports tags even though ALL_PROPS does not
	 * contain them.
	 */
	public static final Set<Object> PROP_TYPES = new HashSet<>(ALL_PROPS);
	static { PROP_TYPES.add(MerlinData.TAGS); }
	
	private PropertySet d_props = new PropertySet();
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
	
	@Override public String getName() { return getProperty(PROP_NAME); }
	@Override public void setName(String name) { setProperty(PROP_NAME, name); }

	@SuppressWarnings("unchecked") @Override public void restoreFrom(Object obj) {
		if(!(obj instanceof AssistedEvacTeam)) return;
		AssistedEvacTeam aeTeam = (AssistedEvacTeam) obj;
		this.d_props = aeTeam.d_props; // shallow copy
		changedEvt();
	}
	
	@Override public AssistedEvacTeam clone() {
		AssistedEvacTeam clone = (AssistedEvacTeam) super.clone();
		// super.clone leaves the clone pointing at this team's property set, so it gets its own.
		clone.d_props = d_props.clone();
		List<EgressAgent> occsToAssist = getProperty(PROP_OCC_ASSIST_ORDER);
		// Copies the assist-order list, so in-place edits such as addOccsToAssist on one team do
		// not show up in the other.
		clone.setProperty(PROP_OCC_ASSIST_ORDER, new ArrayList<>(occsToAssist));
		return clone;
	}
	
	@Override public Object getRestoreObj() {
		return clone();
	}

	@Override public Set<Object> getPropTypes(int options) { return PROP_TYPES; }
	/**
	 * Keys that are not a Prop are ignored, with no change event.
	 */
	@Override public <T> void setProperty(Object property, T value) {
		if(property instanceof Prop)
			setProperty((Prop) property, value);
	}
	public <T> void setProperty(Prop<T> prop, T value) {
		d_props.set(prop, value);
		changedEvt(prop);
	}
	@Override public Object getProperty(Object property) {
		if(property instanceof Prop)
			return getProperty((Prop) property);
		else return NOT_SUPPORTED;
	}
	public <T> T getProperty(Prop<T> prop) { return d_props.get(prop); }
	/**
	 * Returns the value held before removal; unlike setProperty, it fires no change event.
	 */
	public <T> T removeProperty(Prop<T> prop) {
		T val = getProperty(prop);
		d_props.remove(prop);
		return val;
	}
	
	@Override public String toString() { return getName(); }
	
	/**
	 * Removes all occupants/agents from AssistedEvacTeams that have had their assistance desired flag changed to false
	 */
	public static void removeAgentsFromAssistedEvacTeams() {
		MerlinData md = MerlinApp.getApp().getData();
		Collection<AssistedEvacTeam> teams = md.assistedEvacTeams.getDeepMembers(AssistedEvacTeam.class);
		// Inserts the undo entry before any team is changed.
		Undo.insertUndoEntry_restore(md, teams);
		teams.forEach(team -> {
			List<EgressAgent> occsToAssist = team.getProperty(PROP_OCC_ASSIST_ORDER);
			// Builds a new list that keeps only agents whose getAssistanceDesired is true; the old
			// list object is left as it was.
			List<EgressAgent> filteredOccs = occsToAssist.stream().filter(occ -> occ.getAssistanceDesired()).collect(Collectors.toList());
			team.setProperty(PROP_OCC_ASSIST_ORDER, filteredOccs);
		});
	}
	
	/**
	 * Removes agents from AssistedEvacTeams
	 * @param selectedAgents - list of agents to remove from teams
	 * @param removeAll - if true removes all occupants from all teams
	 */
	public static void removeAgentsFromAssistedEvacTeams(Collection<EgressAgent> selectedAgents, boolean removeAll) {
		MerlinData md = MerlinApp.getApp().getData();
		Collection<AssistedEvacTeam> teams = md.assistedEvacTeams.getDeepMembers(AssistedEvacTeam.class);
		Undo.insertUndoEntry_restore(md, teams);
		final Consumer<List<EgressAgent>> remove; 
		if(removeAll)
			remove = (occsToAssist) -> occsToAssist.clear();
		else {
			// A Set argument is used as is for membership tests; any other collection is wrapped
			// in an IdentityHashSet, so its agents match by reference.
			final Predicate<EgressAgent> filter = Filters.accept(selectedAgents instanceof Set? (Set) selectedAgents : new IdentityHashSet<>(selectedAgents));
			remove = (occsToAssist) -> occsToAssist.removeIf(filter);
		}
		teams.forEach(team -> {
			List<EgressAgent> occsToAssist = team.getProperty(PROP_OCC_ASSIST_ORDER);
			remove.accept(occsToAssist);
			// The list was changed in place, and setting it again is what fires the change event.
			team.setProperty(PROP_OCC_ASSIST_ORDER, occsToAssist);
		});
	}
	
	/**
	 * Add agents to the list of occs to assist
	 * @param occs agents to add; ones already in the list are skipped
	 */
	public void addOccsToAssist(List<EgressAgent> occs) {
		// Appends in place, matching with contains; agents repeated within occs are also skipped,
		// e.g. list [a,b] plus [b,c,c] gives [a,b,c].
		List<EgressAgent> occList = getProperty(PROP_OCC_ASSIST_ORDER);
		occs.forEach(occ -> {
			if(!occList.contains(occ)) occList.add(occ);
		});
		setProperty(PROP_OCC_ASSIST_ORDER, occList);
	}
	
	/**
	 * Mixes only name, then description, as 7*31+h(name), times 31, plus h(desc); teams that
	 * cyclicEquals accepts have equal name and description, so they hash alike.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(getProperty(PROP_NAME));
		hash = 31 * hash + theUtil.hashCode(getProperty(PROP_DESC));
		return hash;
	}
	
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this)
			return true;
		
		if (comparable == null || this.getClass() != comparable.getClass())
			return false;
		
		AssistedEvacTeam comparableTeam = (AssistedEvacTeam) comparable;
		
		List<EgressAgent> order1 = getProperty(PROP_OCC_ASSIST_ORDER), order2 = comparableTeam.getProperty(PROP_OCC_ASSIST_ORDER);
		Set<Tag> tags1 = getProperty(MerlinData.TAGS), tags2 = comparableTeam.getProperty(MerlinData.TAGS);
		
		// Name and description use equals; the assist orders and the tag sets go through
		// surrogateSetsEqual, with comparedSet passed along for the pairs already being compared.
		return getProperty(PROP_NAME).equals(comparableTeam.getProperty(PROP_NAME))
				 && getProperty(PROP_DESC).equals(comparableTeam.getProperty(PROP_DESC))
				 && theUtil.surrogateSetsEqual(order1, order2, comparedSet)
				 && theUtil.surrogateSetsEqual(tags1, tags2, comparedSet);
	}
	
	public void takeDepSnapshot(DepList deps) {
		// Records the assist list and the tag set as weak links.
		deps.add(DLink.WEAK, getProperty(PROP_OCC_ASSIST_ORDER));
		deps.add(DLink.WEAK, getProperty(MerlinData.TAGS));
	}

	@Override public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert old != null;
		if(replacement instanceof EgressAgent) {
			ArrayList<EgressAgent> newAssistOrder = new ArrayList<>(getProperty(PROP_OCC_ASSIST_ORDER));
			// indexOf uses equals, so only the first occurrence of old is replaced.
			int ix = newAssistOrder.indexOf(old);
			// Replacement is skipped if an agent already surrogate-equals it, e.g. [a,b] with old
			// a and a replacement matching b stays [a,b]; the list is still set again either way.
			if(ix >= 0 && newAssistOrder.stream().noneMatch(agent -> agent.surrogateEquals(replacement))) // prevent duplicates from being added
				newAssistOrder.set(ix, (EgressAgent)replacement);
			setProperty(PROP_OCC_ASSIST_ORDER, newAssistOrder);
		}
		// Tags are handled for every replacement type, agent or not.
		TagsUtil.replaceDependency(this, old, replacement);
	}
}
