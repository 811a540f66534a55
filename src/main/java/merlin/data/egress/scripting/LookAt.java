/*
 * Defines a behavior action that turns an occupant toward another occupant chosen by tags, tag
 * logic and a distance preference. The three settings are kept in a PropertySet and go through get
 * and set, which getProperty and setProperty use for any Prop key; NAME is handled apart and is
 * read-only. The display name is built from the tag logic and the tags, so it changes with them.
 * clone copies the stored values, getRestoreObj returns such a clone, and restoreFrom takes a
 * snapshot's property set back while updates are paused.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DetailedProp;
import merlin.data.property.INamedProp;
import merlin.gui.TagsEditor;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * Causes the selected occupant to look at another occupant chosen by specific criteria.
 *
 */
public class LookAt extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1;

	/**
	 * Each constant carries a localized label and description, exposed through ILabeledEnum;
	 * RANDOM is the default for PROP_DIST_PREF.
	 */
	public static enum DistancePref implements ILabeledEnum
	{
		RANDOM(Intl.intl("None"), Intl.intl("The occupant has no distance preference. A target occupant is chosen at random from those available.")),
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest available occupant is chosen.")),
		;

		public final String name;
		public final String desc;
		DistancePref(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName()
		{
			return name;
		}

	}
	
	/**
	 * Besides a label and description, each constant holds a formatter that passes the tag set to
	 * MerlinUtil.formatStrTags with " and " for ALL or " or " for ANY, plus 25; getName applies
	 * the current constant's formatter.
	 */
	public static enum TagLogic implements ILabeledEnum
	{
		ALL(Intl.intl("All"), Intl.intl("The target occupant must have all the specified tags."), tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" and "), 25)),
		ANY(Intl.intl("Any"), Intl.intl("The target occupant must have any of the specified tags."), tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" or "), 25)),
		;

		public final String name;
		public final String desc;
		public final Function<Set<String>, String> formatTags;
		TagLogic(String name, String desc, Function<Set<String>, String> formatTags)
		{
			this.name = name;
			this.desc = desc;
			this.formatTags = formatTags;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName()
		{
			return name;
		}

	}

	/**
	 * The default is an empty set, and the editor factory builds a TagsEditor.
	 */
	public final static DetailedProp<Set<String>> PROP_TAGS = new DetailedProp<>("LookAt.TAGS ", Intl.intl("Tags"), 
			Intl.intl("Defines the tags used to find a target occupant."), 
			Collections.emptySet(),
			(md, inline) -> new TagsEditor(true), v -> v, null);
	/**
	 * The default is ALL; the last function maps a logic value to its label.
	 */
	public final static DetailedProp<TagLogic> PROP_TAG_LOGIC = new DetailedProp<>("LookAt.TAG_LOGIC ", Intl.intl("Tag Logic"), 
			Intl.intl("Defines how the tags are combined in order to find a target occupant."), 
			TagLogic.ALL, v -> v, logic -> logic.name);
	public final static DetailedProp<DistancePref> PROP_DIST_PREF = new DetailedProp<>("LookAt.DIST_PREF", Intl.intl("Distance Preference"), 
			Intl.intl("Defines the occupant's preference for a target occupant based on the distance\n"
					+ "to the occupant."), 
			DistancePref.RANDOM, v -> v, v -> v.name);
	
	/**
	 * ALL_PROPS collects the public static Props declared here, and ALL_PROPS_MAP indexes them by
	 * key so clone can find the Prop for each stored value.
	 */
	private static final Collection<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(LookAt.class);
	private static final Map<Object, IPropertySet.Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);
	/**
	 * The property keys are the three Props with NAME appended after them.
	 */
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(new LinkedHashSet<>(ALL_PROPS), 
			NamedMerlinObj.NAME);

	/**
	 * Values are written with setIfNotDefault, and the whole set is replaced by restoreFrom.
	 */
	private PropertySet d_props = new PropertySet();
	
	public LookAt()
	{
		super(null);
	}
	
	@Override
	public LookAt clone()
	{
		LookAt clone = (LookAt) super.clone();
		// Each stored key is mapped back to its Prop through ALL_PROPS_MAP; values whose Prop is
		// an INamedProp are copied with its cloneValue, and all others are carried over as they
		// are.
		clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get, (prop, v) -> {
			if(prop instanceof INamedProp)
				return ((INamedProp) prop).cloneValue(v);
			return v;
		});
		return clone;
	}
	
	@Override
	public LookAt getRestoreObj()
	{
		return(this.clone());
	}
	
	@Override
	public void restoreFrom(Object obj)
	{
		// Anything that is not a LookAt is ignored; otherwise the snapshot's whole property set
		// takes the place of this one, followed by a change event.
		if(!(obj instanceof LookAt))
			return;		
		
		LookAt t = (LookAt) obj;
		
		pauseUpdates();
		
		d_props = t.d_props;
		
		changedEvt();
		resumeUpdates();
	}

	@Override
	public boolean surrogateEquals(Object comparable)
	{
		if(comparable == this)
			return true;
		else if((comparable != null) && (getClass().equals((comparable.getClass()))))
		{
			LookAt la = (LookAt) comparable;
			
			// Equality needs the same class, the same derived name, and the distance preference,
			// tag logic and tags to match under PropertySet.compare.
			return (getName().equals(la.getName()) &&
					d_props.compare(la.d_props, PROP_DIST_PREF, PROP_TAG_LOGIC, PROP_TAGS));
		}
		else
			return(false);
	}

	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return (T) d_props.get(prop);
	}
	
	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		// Writing the current value again is a no-op that raises no event; otherwise the value is
		// stored and changedEvt is told which Prop changed.
		if(!Objects.equals(d_props.get(prop), value))
		{
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}
	
	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return(PROP_TYPES);
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Any Prop key is accepted, not only the three declared here, while NAME writes go to
		// setName and are dropped.
		if(property instanceof IPropertySet.Prop<?>)
			set((IPropertySet.Prop<T>) property, value);
		else if(property == NamedMerlinObj.NAME)
			setName((String) value);
	}

	@Override
	public Object getProperty(Object property)
	{
		if(property instanceof IPropertySet.Prop<?>)
			return get((IPropertySet.Prop<?>) property);
		else if(property == NamedMerlinObj.NAME)
			return getName();
		else
			return NOT_SUPPORTED;
	}

	@Override
	public boolean isTerminal()
	{
		return(false);
	}

	@Override
	public boolean mustBeLast()
	{
		return false;
	}
	
	@Override
	public boolean isImmediate()
	{
		return true;
	}


	@Override
	public String getName()
	{
		// The label puts the formatted tags after "Look at Occ"; for example ANY with tags red and
		// blue passes them to formatStrTags with " or " as the joining text.
		return String.format(Intl.intl("Look at Occ %s"), get(PROP_TAG_LOGIC).formatTags.apply(get(PROP_TAGS)));
	}

	@Override
	public void setName(String name)
	{
		// Nothing to do
	}

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}
}
