/*
 * Defines a script action that sends an occupant toward another occupant chosen by tags. Its
 * settings live in one PropertySet keyed by the static DetailedProp descriptors, and the nested
 * enums supply the labels and descriptions for those settings. Every write goes through set, which
 * stores only changed values and fires a change event for that property; getProperty and
 * setProperty route generic keys to get and set. The display name is built from the tag logic and
 * tags, so user renaming is ignored. clone rebuilds the property set value by value, and
 * getDestination hands back one stateless shared destination.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DetailedProp;
import merlin.data.property.INamedProp;
import merlin.gui.TagsEditor;
import merlin.gui.guiUtil;
import merlin.unitsystem.UnitSystem;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class GotoOcc extends NamedMerlinObj implements IBehaviorAction, IDestinationAction
{
	static final long serialVersionUID=1;

	/**
	 * Choice of how one destination occupant is picked from the matching ones; PROP_DIST_PREF
	 * defaults to RANDOM.
	 */
	public static enum DistancePref implements ILabeledEnum
	{
		RANDOM(intl("None"), intl("The occupant has no distance preference. A destination occupant is chosen at random from those "
					+"available.")),
		NEAREST(intl("Nearest"), intl("The nearest available occupant is chosen."));
		
		public final String name;
		public final String desc;
		private DistancePref(String name, String desc)
		{
			this.name=name;
			this.desc=desc;
		}

		@Override public String getDescription()
		{
			return desc;
		}

		@Override public String getName()
		{
			return name;
		}
	}
	/**
	 * Three ways the source keeps track of its destination occupant; PROP_TRACKING defaults to
	 * DYNAMIC_ONCE.
	 */
	public static enum Tracking implements ILabeledEnum
	{
		DYNAMIC_ONCE(intl("Go to occupant"), intl("The source occupant seeks the destination occupant until they are within the arrival\n"
					+"radius and have a clear line-of-sight.")),
		DYNAMIC_CONTINUOUS(intl("Follow occupant"), intl("The source occupant seeks and follows the destination occupant as long as the\n"
					+"destination occupant is still in the simulation and has the desired tags.")),
		INITIAL_LOC(intl("Go to initial location"), intl("The source occupant records the location of the destination occupant when the action\n"
					+"is started and then seeks that point until they are within the arrival radius and\n"
					+"have a clear line-of-sight to the point.\n"
					+"NOTE: The destination occupant may not still be at the point when the source occupant\n"
					+"arrives."));
		
		public final String name;
		public final String desc;
		private Tracking(String name, String desc)
		{
			this.name=name;
			this.desc=desc;
		}
		@Override public String getDescription()
		{
			return desc;
		}
		@Override public String getName()
		{
			return name;
		}
	}
	/**
	 * Each constant carries its own tag formatter, joining tags with a localized " and " or " or "
	 * via MerlinUtil.formatStrTags with 25 as its last argument; getName applies it to build the
	 * display name.
	 */
	public static enum TagLogic implements ILabeledEnum
	{
		ALL(intl("All"), intl("The destination occupant must have all the specified tags."),
					tags->MerlinUtil.formatStrTags(tags, intl(" and "), 25)),
		ANY(intl("Any"), intl("The destination occupant must have any of the specified tags."),
					tags->MerlinUtil.formatStrTags(tags, intl(" or "), 25));

		public final String name;
		public final String desc;
		/**
		 * Stored per constant, so getName needs no switch on the logic value.
		 */
		public final Function<Set<String>,String> formatTags;
		private TagLogic(String name, String desc, Function<Set<String>,String> formatTags)
		{
			this.name=name;
			this.desc=desc;
			this.formatTags=formatTags;
		}

		@Override public String getDescription()
		{
			return desc;
		}

		@Override public String getName()
		{
			return name;
		}
	}

	/**
	 * Response when no occupant matches the tags at action start; PROP_NO_OCCUPANTS defaults to
	 * SKIP.
	 */
	public static enum TargetNotFound implements ILabeledEnum
	{
		SKIP(intl("Skip action"), intl("This action is skipped.")),
		WAIT(intl("Wait"), intl("The source occupant waits until a destination occupant can be found."));
		
		public final String name;
		public final String desc;
		private TargetNotFound(String name, String desc)
		{
			this.name=name;
			this.desc=desc;
		}
		@Override public String getDescription()
		{
			return desc;
		}
		@Override public String getName()
		{
			return name;
		}
	}

	/**
	 * Response when the chosen destination becomes unreachable; RESTART differs from SKIP in that
	 * a new destination occupant is searched for.
	 */
	public static enum TargetUnreachable implements ILabeledEnum
	{
		SKIP(intl("Skip action"), intl("This action is skipped.")),
		WAIT(intl("Wait"), intl("The source occupant waits until their current destination occupant becomes reachable again.")),
		RESTART(intl("Restart action"), intl("The action is restarted so a new destination occupant can be found."));
		
		public final String name;
		public final String desc;
		private TargetUnreachable(String name, String desc)
		{
			this.name=name;
			this.desc=desc;
		}
		@Override public String getDescription()
		{
			return desc;
		}
		@Override public String getName()
		{
			return name;
		}
	}
	
	/**
	 * Each public static descriptor declared here is gathered into ALL_PROPS below, so adding a
	 * setting means declaring it here and also adding it to the comparison in surrogateEquals.
	 * Tags default to the immutable empty set and are edited with a TagsEditor.
	 */
	static public final DetailedProp<Set<String>> PROP_TAGS=new DetailedProp<>("GotoOcc.TAGS ", intl("Tags"),
			intl("Defines the tags used to find a destination occupant."), Collections.emptySet(),
			(val, md)->new TagsEditor(true), v->v, null);
	static public final DetailedProp<TagLogic> PROP_TAG_LOGIC=new DetailedProp<>("GotoOcc.TAG_LOGIC ", intl("Tag Logic"),
			intl("Defines how the tags are combined in order to find a destination occupant."), TagLogic.ALL, v->v, logic->logic.name);
	static public final DetailedProp<DistancePref> PROP_DIST_PREF=new DetailedProp<>("GotoOcc.DIST_PREF", intl("Distance Preference"),
			intl("Defines the occupant's preference for a destination occupant based on the distance\n"
					+"to the occupant."), DistancePref.RANDOM, v->v, v->v.name);
	static public final DetailedProp<Tracking> PROP_TRACKING=new DetailedProp<>("GotoOcc.TRACKING", intl("Tracking"),
			intl("Defines how the source occupant will track the destination occupant."), Tracking.DYNAMIC_ONCE, v->v, v->v.name);
	/**
	 * Defaults to 1 metre and is shown in the current length unit system.
	 */
	static public final DetailedProp<UnitDouble> PROP_ARRIVAL_RADIUS=new DetailedProp<>("GotoOcc.ARRIVAL_RADIUS", intl("Arrival Radius"),
			intl("The distance to the destination occupant at which the source occupant\n"
					+"decides they have reached the destination."), new UnitDouble(1, SI.METER), v->v, v->guiUtil.format(v, UnitSystem.LENGTH));
	static public final DetailedProp<TargetNotFound> PROP_NO_OCCUPANTS=new DetailedProp<>("GotoOcc.PROP_NO_OCCUPANTS", intl("No available occupants"),
			intl("Defines what to do if there are no occupants matching the tag\n"
					+"criteria when the action is started."), TargetNotFound.SKIP, v->v, v->v.name);
	static public final DetailedProp<TargetUnreachable> PROP_UNREACHABLE=new DetailedProp<>("GotoOcc.PROP_UNREACHABLE", intl("Destination unreachable"),
			intl("Defines what to do if the current destination occupant becomes unreachable,\n"
					+"such as if all paths to the destination become blocked."), TargetUnreachable.SKIP, v->v, v->v.name);

	static private final Collection<Prop<?>> ALL_PROPS=IPropertySet.getAllDeclaredPublicStaticProps(GotoOcc.class);
	/**
	 * Lets clone find the descriptor for each stored key, so it can choose how that value is
	 * copied.
	 */
	static private final Map<Object,Prop<?>> ALL_PROPS_MAP=IPropertySet.getKeyToPropMap(ALL_PROPS);
	/**
	 * NAME is appended after the declared props so generic property editors list it too; the
	 * LinkedHashSet keeps declaration order.
	 */
	static public final Set<Object> PROP_TYPES=Sets.appendLHS(new LinkedHashSet<>(ALL_PROPS), NamedMerlinObj.NAME);

	/**
	 * Written only through set, which goes through setIfNotDefault.
	 */
	private PropertySet d_props=new PropertySet();

	public GotoOcc()
	{
		// No stored name is passed, because getName always derives the name and setName discards
		// input.
		super(null);
		// Nothing to do
	}
	@Override public GotoOcc clone()
	{
		GotoOcc clone=(GotoOcc)super.clone();
		// super.clone is shallow, so the property set is rebuilt; values whose descriptor is an
		// INamedProp are copied with cloneValue, and other values are carried over unchanged.
		clone.d_props=MerlinUtil.clone(d_props, ALL_PROPS_MAP::get, (prop, v)->prop instanceof INamedProp ? ((INamedProp)prop).cloneValue(v) : v);
		return clone;
	}
	@Override public GotoOcc getRestoreObj()
	{
		return clone();
	}
	/** Restores this object to the same state as obj. */
	@Override public void restoreFrom(Object obj)
	{
		if (!(obj instanceof GotoOcc))
			return ;
		GotoOcc gr=(GotoOcc)obj;
		// The property swap and the general change event happen while updates are paused;
		// resumeUpdates must follow, or the object stays paused.
		pauseUpdates();

		d_props=gr.d_props;

		changedEvt();
		resumeUpdates();
	}
	@Override public boolean surrogateEquals(Object comparable)
	{
		if (comparable==this)
			return true;
		
		if (comparable==null||!getClass().equals(comparable.getClass()))
			return false;
		
		GotoOcc gol=(GotoOcc)comparable;
		// Compares the derived name and all seven declared settings; since the name comes from the
		// tags and tag logic, a mismatch there fails on the name first.
		return getName().equals(gol.getName())&&d_props.compare(gol.d_props, PROP_DIST_PREF, PROP_TAG_LOGIC, PROP_TAGS,
					PROP_NO_OCCUPANTS, PROP_UNREACHABLE, PROP_TRACKING, PROP_ARRIVAL_RADIUS);
	}
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}
	public <T> void set(Prop<T> prop, T value)
	{
		// Objects.equals is null-safe; when the new value equals the current one, nothing is
		// stored and no event fires, so repeated identical edits cause no change notifications.
		if (!Objects.equals(d_props.get(prop), value))
		{
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}
	
	/**
	 * These three flags are all false: the action is not terminal, may be followed by other
	 * actions, and does not complete at once.
	 */
	@Override public boolean isTerminal()
	{
		return false;
	}
	@Override public boolean mustBeLast()
	{
		return false;
	}
	
	@Override public boolean isImmediate()
	{
		return false;
	}
	@Override public String getName()
	{
		// For example, ALL with two tags formats them joined by the localized " and ", prefixed by
		// the "Goto Occ" pattern.
		return String.format(intl("Goto Occ %s"), get(PROP_TAG_LOGIC).formatTags.apply(get(PROP_TAGS)));
	}
	@Override public void setName(String name)
	{
		// Ignore
	}
	@Override public boolean isSetNameSupported()
	{
		return false;
	}
	/**
	 * Ignores the options and always returns the same shared set.
	 */
	@Override public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}
	@Override public <T> void setProperty(Object property, T value)
	{
		// The raw cast is needed because the value's type cannot be checked against the Prop at
		// run time; keys that are neither a Prop nor NAME are ignored.
		if (property instanceof Prop)
			set((Prop)property, value);
		else if (property==NAME)
			setName((String)value);
	}
	@Override public Object getProperty(Object property)
	{
		if (property instanceof Prop)
			return get((Prop)property);
		else if (property==NAME)
			return getName();
		// Returned for any key that is neither a Prop nor NAME.
		return NOT_SUPPORTED;
	}
	@Override public IDestination getDestination()
	{
		// One instance is shared by every GotoOcc, since Destination keeps no fields.
		return Destination.INSTANCE;
	}
	
	private static class Destination implements IDestination
	{
		public static final Destination INSTANCE=new Destination();

		@Override
		public IUnreachable getUnreachable(IEgressComp source)
		{
			return null;
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents() throws Exception
		{
			throw new Exception();
		}
	}
}
