/*
 * Defines a script action that sends an occupant to occupant targets, either an explicit set or,
 * when that set is empty, every target in the model that passes a filter. The targets, filter,
 * distance preference and priority preference live in one PropertySet changed only through set,
 * which fires a change event per changed property. getDestination turns targets into the rooms
 * holding them, and hands both the explicit rooms and the resolved rooms to a
 * GotoRooms.Destination. replaceDependency keeps the target set in step when a target is replaced
 * or removed, and takeDepSnapshot registers that set as a weak dependency.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class GotoOccTarget extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID=1;

	/**
	 * Target priority ordering preference; PROP_PRIORITY_PREF defaults to HIGHER.
	 */
	public static enum PriorityPref
	{
		NONE(intl("None"), intl("The occupant does not consider target priority when choosing a target.")),
		LOWER(intl("Lower"), intl("The occupant prefers targets with lower priority.")),
		HIGHER(intl("Higher"), intl("The occupant prefers targets with higher priority."));

		public final String name;
		public final String desc;
		private PriorityPref(String name, String desc)
		{
			this.name=name;
			this.desc=desc;
		}
	}

	/**
	 * Unlike the enum of the same name in GotoOcc, this one is not an ILabeledEnum; PROP_DIST_PREF
	 * defaults to RANDOM.
	 */
	public static enum DistancePref
	{
		RANDOM(intl("None"), intl("The occupant has no distance preference. A target is chosen at random from those "
					+"available.")),
		NEAREST(intl("Nearest"), intl("The nearest available target is chosen."));
		
		public final String name;
		public final String desc;
		private DistancePref(String name, String desc)
		{
			this.name=name;
			this.desc=desc;
		}
	}
	
	/**
	 * A filter that names itself: getName uses its toString in the display name, while plain
	 * predicates add nothing to the name.
	 */
	static public interface IFilter extends Predicate<OccTarget>
	{
		@Override public String toString();
	}

	/**
	 * An empty set means no explicit targets; getDestination then falls back to all filtered
	 * targets, and getName shows "Goto Any Occ Target".
	 */
	static public final IPropertySet.Prop<Set<OccTarget>> PROP_TARGETS=new IPropertySet.Prop<>("GotoOccTarget.LOCATIONS ",
					Collections.emptySet());
	static public final IPropertySet.Prop<Predicate<? super OccTarget>> PROP_FILTER=new IPropertySet.Prop<>("GotoOccTarget.FILTER",
					Predicates.alwaysTrue());
	static public final IPropertySet.Prop<DistancePref> PROP_DIST_PREF=new IPropertySet.Prop<>("GotoOccTarget.DIST_PREF",
					DistancePref.RANDOM);
	static public final IPropertySet.Prop<PriorityPref> PROP_PRIORITY_PREF=new IPropertySet.Prop<>("GotoOccTarget.PRIORITY_PREF",
					PriorityPref.HIGHER);
	/**
	 * Collects the declared public static props in order and appends NAME for generic property
	 * editors.
	 */
	static public final Set<Object> PROP_TYPES=Sets.appendLHS(new LinkedHashSet<>(IPropertySet.getAllDeclaredPublicStaticProps(GotoOccTarget.class)),
					NamedMerlinObj.NAME);

	private PropertySet d_props=new PropertySet();

	/**
	 * Each set call fires a change event only if the given value differs from the current one.
	 */
	public GotoOccTarget(Predicate<? super OccTarget> filter, Set<OccTarget> locations)
	{
		super(null);
		set(PROP_FILTER, filter);
		set(PROP_TARGETS, locations);
	}
	
	@Override public GotoOccTarget clone()
	{
		GotoOccTarget clone=(GotoOccTarget)super.clone();
		// Copies the property set with PropertySet.clone rather than value by value as GotoOcc
		// does.
		clone.d_props=d_props.clone();
		return clone;
	}

	/** Creates a copy of this one. */
	@Override public GotoOccTarget getRestoreObj()
	{
		return clone();
	}
	/** Restores this object to the same state as obj. */
	@Override public void restoreFrom(Object obj)
	{
		if (!(obj instanceof GotoOccTarget))
			return ;
		GotoOccTarget gr=(GotoOccTarget)obj;

		pauseUpdates();

		d_props=gr.d_props;
		changedEvt();
		// Copies only the user-given name, which may be null; copying getName would freeze the
		// generated text as a user name, and it would then stop tracking the targets.
		setName(gr.getSetName());
		
		resumeUpdates();
	}
	@Override public boolean surrogateEquals(Object comparable)
	{
		if (comparable==this)
			return true;

		if (comparable==null||!getClass().equals(comparable.getClass()))
			return false;

		GotoOccTarget gol=(GotoOccTarget)comparable;
		// Enum settings are compared by identity, the filter with theUtil.equal and the targets
		// with surrogateSetsEqual.
		return getName().equals(gol.getName())&&get(PROP_DIST_PREF)==gol.get(PROP_DIST_PREF)
					&&get(PROP_PRIORITY_PREF)==gol.get(PROP_PRIORITY_PREF)&&theUtil.equal(get(PROP_FILTER), gol.get(PROP_FILTER))
					&&theUtil.surrogateSetsEqual(get(PROP_TARGETS), gol.get(PROP_TARGETS));
	}
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}
	public <T> void set(Prop<T> prop, T value)
	{
		if (!Objects.equals(d_props.get(prop), value))
		{
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}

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
		// A user-set name always takes precedence over the generated one.
		String name=super.getName();
		if (name!=null)
			return name;

		Predicate<? super OccTarget> filter=get(PROP_FILTER);
		Collection<OccTarget> locations=get(PROP_TARGETS);
		// For example, a filter whose toString is "Exit" with one target named "T1" gives "Goto
		// Exit <T1>"; with zero or several targets it gives "Goto Exit Occ Targets".
		if (filter instanceof GotoOccTarget.IFilter)
		{
			String filterName=filter.toString();
			if (get(PROP_TARGETS).size()==1)
				return String.format(intl("Goto %1$s <%2$s>"), filterName, locations.iterator().next().getName());
			else
				return String.format(intl("Goto %s Occ Targets"), filterName);
		}

		// Without an IFilter, one target "T1" gives "Goto T1".
		if (locations.size()==1)
			return String.format(intl("Goto %s"), locations.iterator().next().getName());
		else if (locations.isEmpty())
			return intl("Goto Any Occ Target");
		else
			return String.format(intl("Goto Occ Targets"));
	}
	/** Returns the name provided by the user, or null if there is none. */
	@Override public String getSetName()
	{
		return super.getName();
	}
	/** Returns all the property types that are supported by the object with the given options. */
	@Override public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}
	/** Sets the value for the specified property type. */
	@Override public <T> void setProperty(Object property, T value)
	{
		if (property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop)property, value);
		else if (property==NamedMerlinObj.NAME)
			setName((String)value);
	}
	/**
	 * Returns the value for the specified property type, or NOT_SUPPORTED if it is not supported. The
	 * value returned may vary based on the options that were given when the object was created.
	 */
	@Override public Object getProperty(Object property)
	{
		if (property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop)property);
		else if (property==NamedMerlinObj.NAME)
			return getName();
		return NOT_SUPPORTED;
	}
	@Override public IDestination getDestination()
	{
		// Maps each target to its room; the identity set drops repeated rooms while keeping order,
		// so three targets in two rooms yield two rooms.
		Function<Collection<OccTarget>,Set<IEgressOccupiable>> toRooms=locs->new LinkedIdentityHashSet<>(theUtil.<OccTarget,IEgressOccupiable>map(locs,
					loc->loc.getRoom()));
		
		Set<IEgressOccupiable> d_rooms=toRooms.apply(get(PROP_TARGETS));
		Collection<IEgressOccupiable> destRooms=d_rooms;
		// The fallback needs the domain MerlinData; with no domain, destRooms stays empty.
		if (destRooms.isEmpty())
		{
			MerlinData md=(MerlinData)getDomain();
			if (md!=null)
				destRooms=toRooms.apply(md.occTargets.flatten(OccTarget.class, get(PROP_FILTER)));
		}
		
		// The explicit rooms go in as well as the resolved ones, so the destination can tell an
		// explicit target set from the filtered fallback.
		return new GotoRooms.Destination(this, d_rooms, destRooms);
	}
	@SuppressWarnings("unchecked")
	@Override public void replaceDependency(MerlinData md, Object old, Object replacement)
	{
		assert old!=null;
		
		if (get(PROP_TARGETS).contains(old))
		{
			// The stored set may be the immutable empty default, so a copy is edited, then stored
			// through set so the change event fires.
			Set<OccTarget> locations=new LinkedIdentityHashSet<>(get(PROP_TARGETS));
			locations.remove(old);
			// For example, targets {A, B} with A replaced by C become {B, C}; a null or
			// non-OccTarget replacement leaves {B}.
			if (replacement!=null&&replacement instanceof OccTarget)
				locations.add((OccTarget)replacement);
			if (locations.isEmpty())
				locations=Collections.emptySet();
			set(PROP_TARGETS, locations);
		}
	}
	public void takeDepSnapshot(DepList deps)
	{
		// The link is weak and covers the current target set.
		deps.add(DLink.WEAK, get(PROP_TARGETS));
	}
}
