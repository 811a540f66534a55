/*
 * Models a movement group of evacuating agents as a composite whose children are proxies to
 * EgressAgent objects. Its own settings live in a private PropertySet, and the Object-typed
 * getProperty and setProperty route any property in PROP_TYPES there and defer the rest to the
 * superclass. Changing either color makes each child agent refresh its properties. The static
 * helpers build a group from agents and clear leader references with undo support. loadTemplate
 * copies a template's settings and picks a leader. OccGroupComp is the folder composite that holds
 * groups or further folders of groups.
 */
package merlin.data;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

/** Provides settings and information procedures to allow groups of agents to be created. Note
that this class keeps its own set of properties and answers for them ahead of the superclass,
including a local-tags query that always reports true.
*/
public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>> implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1;
	public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("OccGroupObj.NAME", "");
	public static final IPropertySet.Prop<String> PROP_DESC = new IPropertySet.Prop<>("OccGroupObj.DESC", "");
	/**Flag that is true if a group leader is required.*/
	public static final IPropertySet.Prop<Boolean> PROP_REQUIRES_GROUP_LEADER = new IPropertySet.Prop<>("OccGroupObj.REQUIRES_GROUP_LEADER", Boolean.FALSE);
	/**The agent leading the group.*/
	public static final IPropertySet.Prop<EgressAgent> PROP_GROUP_LEADER = new IPropertySet.Prop<>("OccGroupObj.GROUP_LEADER", null);
	/**Maximum distance from agent to group leader, if group is to stay together.*/
	public static final IPropertySet.Prop<UnitDouble> PROP_MAX_DISTANCE = new IPropertySet.Prop<>("OccGroupObj.MAX_DISTANCE", new UnitDouble(2, SI.METER));
	/**Time it takes for a slowdown to take place once an agent is too far from group.*/
	public static final IPropertySet.Prop<UnitDouble> PROP_SLOWDOWN_TIME = new IPropertySet.Prop<>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(3, SI.SECOND));
	public static final IPropertySet.Prop<Boolean> PROP_SOCIAL_DIST_IN_GROUP = new IPropertySet.Prop<>("OccGroupObj.SOCIAL_DIST_IN_GROUP", Boolean.FALSE);
	public static final IPropertySet.Prop<Color> PROP_COLOR = new IPropertySet.Prop<>("OccGroupObj.COLOR", Color.BLUE);
	public static final IPropertySet.Prop<Color> PROP_TEMPLATE_COLOR = new IPropertySet.Prop<>("OccGroupObj.TEMPLATE_COLOR", Color.BLUE);
	/**
	 * Collects every public static Prop declared in this class, then adds MerlinData.TAGS and the
	 * local-tags marker so both are claimed by this object's routing.
	 */
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(new HashSet<>(IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class)), MerlinData.TAGS, new OccProfile.IsLocalProp<>(MerlinData.TAGS));

	/**
	 * Holds only this class's own property values; the superclass keeps its own store for
	 * everything else.
	 */
	private PropertySet d_props = new PropertySet();

	public OccGroupObj()
	{
		super("OccGroupObj");
	}

	@Override
	public String getName()
	{
		return getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name)
	{
		setProperty(PROP_NAME, name);
	}

	public void setRandomColor()
	{
		setProperty(PROP_COLOR, MerlinUtil.newRandomOccColor());
	}

	public void setColor(Color color)
	{
		// Null means "no choice", so the group gets a random occupant color rather than a null
		// color.
		if(color != null) setProperty(PROP_COLOR, color);
		else setRandomColor();
	}

	public void setTemplateColor(Color color)
	{
		setProperty(PROP_TEMPLATE_COLOR, color);
	}

	@SuppressWarnings("unused")
	@Override
	public void restoreFrom(Object obj)
	{
		if(!(obj instanceof OccGroupObj occGroup)) return;

		// Adopts the snapshot's PropertySet reference, then fires changedEvt so listeners see the
		// restored values.
		d_props = occGroup.d_props;

		changedEvt();
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot is a clone whose PropertySet was also cloned, so later edits to this group
		// are not applied through the snapshot's d_props reference.
		return this.clone();
	}

	@Override
	public OccGroupObj clone()
	{
		final OccGroupObj clone = (OccGroupObj) super.clone();
		// Replaces the PropertySet reference that super.clone copies, so the clone and the
		// original don't share one d_props instance.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		// Only when options passes MerlinUtil.test against 1 is this class's list returned; other
		// options fall back to the superclass's list.
		if(MerlinUtil.test(options, 1)) return PROP_TYPES;
		else return super.getPropTypes(options);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value)
	{
		if(property instanceof OccProfile.IsLocalProp lprop && lprop.prop == MerlinData.TAGS) return; //we can't set a local tags, so we don't.

		//only this class's own props are stored locally
		if(getPropTypes(1).contains(property) && property instanceof IPropertySet.Prop)
		{
			// Routes to the typed overload, which stores in d_props and fires the change event.
			setProperty((IPropertySet.Prop<T>) property, value);
		}
		else super.setProperty(property, value);
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value)
	{
		d_props.set(prop, value);

		// The event fires before the color loop, and children refresh after the store is updated,
		// so agents read the new color.
		changedEvt(prop);
		if(prop == PROP_COLOR || prop == PROP_TEMPLATE_COLOR)
		{
			//update the childrens' stored colors
			for(var child : this.getChildren())
			{
				if(child instanceof Proxy)
				{
					ICompElement obj = ((Proxy<?>) child).getObj();
					// Children that are not proxies, or whose proxied object is not an
					// EgressAgent, are skipped.
					if(obj != null && obj instanceof EgressAgent)
						((EgressAgent) obj).updateProps();
				}
			}
		}
	}

	@Override
	public Object getProperty(Object property)
	{
		if(property instanceof OccProfile.IsLocalProp lprop && lprop.prop == MerlinData.TAGS) return true;

		if(getPropTypes(1).contains(property) && property instanceof IPropertySet.Prop)
		{
			return getProperty((IPropertySet.Prop<?>) property);
		}
		return super.getProperty(property);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop)
	{
		return (T) d_props.get(prop);
	}

	@Override
	public boolean canAddGroup()
	{
		return false;
	}

	/**
	 * One shared instance admits only proxies whose target is an EgressAgent; a proxy with a null
	 * target is rejected.
	 */
	private static final Predicate<ICompElement> s_filter = new APredicate<ICompElement>()
	{
		private static final long serialVersionUID = 7382663705197223905L;

		@Override
		public boolean test(ICompElement t)
		{
			if(!(t instanceof Proxy p)) return false;
			final Object obj = p.getObj();
			if(!(obj instanceof EgressAgent)) return false;
			return true;
		}
	};

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	public void takeDepSnapshot(DepList deps)
	{
		// Only the tags are registered as a dependency. The group-leader property is not, so
		// replaceDependency only reaches tags.
		deps.add(DLink.WEAK, getProperty(MerlinData.TAGS));
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement)
	{
		TagsUtil.replaceDependency(this, old, replacement);
	}

	public static class OccGroupComp extends Composite<OccGroupObj> implements Serializable
	{
		static final long serialVersionUID = 3553758720985786240L;

		public OccGroupComp()
		{
			this(Intl.intl("Movement Groups"));
		}

		public OccGroupComp(String name)
		{
			super(name);
		}

		/**
		 * Lets these folders hold movement groups and further folders of the same kind.
		 */
		private static final Predicate<ICompElement> s_filter = new TypeFilter(OccGroupObj.class, OccGroupComp.class);

		@Override
		public Predicate<ICompElement> getFilter()
		{
			return s_filter;
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			return new OccGroupComp(name);
		}

		@Override
		public String getNewGroupName()
		{
			return Intl.intl("Movement Group Group");
		}
	}
	
	/**For each proxy in the given collection whose agent is the leader of its parent group, 
	 * resets that group's leader reference to null and registers an undo entry.*/
	@SuppressWarnings("rawtypes")
	public static void removeAgentsFromGroupLeaderReferences(MerlinData md, IFilteredCollection<Proxy> proxies)
	{
		for(Proxy proxy : proxies)
		{
			final Object parent = md.hierarchy.getParent(proxy);
			if(parent == null || !(parent instanceof OccGroupObj group)) continue;

			final EgressAgent leader = group.getProperty(PROP_GROUP_LEADER);
			if(leader == null) continue;

			final ICompElement obj = proxy.getObj();
			if(obj == null || !(obj instanceof EgressAgent agent) || agent != leader) continue;

			// The undo entry is recorded before the leader is cleared, so it captures the old
			// leader value.
			Undo.insertUndoEntry_propRestore(md, Collections.singleton(group), PROP_GROUP_LEADER);
			group.setProperty(PROP_GROUP_LEADER, null);
		}
	}
	
	/**
	 * Agents are added before the colors are set, so the color setters' child loop already reaches
	 * every new proxy and refreshes each agent.
	 */
	public static OccGroupObj newGroup(String name, Collection<EgressAgent> agents, Color templateColor, Color color)
	{
		final OccGroupObj newGroup = new OccGroupObj();
		newGroup.setName(name);
		for(EgressAgent agent : agents)
			newGroup.add(new Proxy<>(agent));

		newGroup.setColor(color);
		newGroup.setTemplateColor(templateColor);
		
		return newGroup;
	}

	public void loadTemplate(OccGroupTypeObj groupTemplate, List<EgressAgent> members)
	{
		//import params
		setProperty(PROP_MAX_DISTANCE, groupTemplate.getProperty(PROP_MAX_DISTANCE));
		setProperty(PROP_SLOWDOWN_TIME, groupTemplate.getProperty(PROP_SLOWDOWN_TIME));
		setProperty(PROP_SOCIAL_DIST_IN_GROUP, groupTemplate.getProperty(PROP_SOCIAL_DIST_IN_GROUP));
		// Unboxed straight from the template. The property defaults to Boolean.FALSE.
		final boolean requiresLeader = groupTemplate.getProperty(PROP_REQUIRES_GROUP_LEADER);
		setProperty(PROP_REQUIRES_GROUP_LEADER, requiresLeader);
		if(requiresLeader)
		{
			final OccProfile leaderProfile = groupTemplate.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
			if(leaderProfile != null) //attempt to find a leader
			{
				EgressAgent leader = null;
				// Picks the first member whose profile's parent is the leader profile by identity,
				// in list order.
				for(EgressAgent member : members)
				{
					if(member.getProfile().getProfParent() == leaderProfile)
					{
						leader = member;
						break;
					}
				}
				
				if(leader != null) setProperty(PROP_GROUP_LEADER, leader);
			}
			else setProperty(PROP_GROUP_LEADER, members.get(0));

			//the leader is the first member with the leader profile, or the first member when no leader profile is set
			assert getProperty(PROP_GROUP_LEADER) != null : "Failed to assign a group leader";
		}
	}
}
