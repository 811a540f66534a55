/*
 * Holds a trigger's settings in one PropertySet keyed by the static Prop constants, plus
 * visibility and enabled flags, and raises change events between pauseUpdates and resumeUpdates
 * whenever a value actually changes. The containing room is kept out of normal serialization;
 * writeTopology and readTopology save and load it, and updateTopo or setLocation assign it. TYPE,
 * AWARENESS and BEHAVIOR together decide whether a location is required, which geometry getGeom
 * returns and how getDisplayGeom styles it. takeDepSnapshot reports BEHAVIOR, ROOMS and TAGS as
 * dependencies, and replaceDependency swaps those same three when a referenced object is replaced.
 */
package merlin.data.egress.scripting.attractors;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.RoomLocationGeometry;
import merlin.data.property.DetailedProp;
import merlin.data.property.INamedProp;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.MerlinValueFields;
import merlin.gui.TagsEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PropertySetEditor;
import merlin.gui.value.UDValEditor;
import merlin.gui.value.ValueFieldEditor;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.KnownPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** 
 * Attractors are points of interest that act as a destination for agents. These
 * use a predetermined geometry (either a room location or a point).
 *
 */
public class Attractor extends NamedMerlinObj implements IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared placeholder behavior and the default for BEHAVIOR; other code tests for it with ==,
	 * so there must only ever be this one instance.
	 */
	public static final Behavior WAIT_AT_ATTRACTOR_BEHAVIOR = new Behavior(Intl.intl("<Wait at Trigger>")) {
		private static final long serialVersionUID = 1L;

		// Makes a deserialized copy resolve back to the static instance, so the == checks in
		// requiresLocation, getGeom, getDisplayGeom and takeDepSnapshot still match after loading.
		private Object readResolve() throws ObjectStreamException {
			return WAIT_AT_ATTRACTOR_BEHAVIOR;
		}

		@Override public boolean isPlaceholder() {
			return true;
		}
	};
	
	/**
	 * TEMPLATE makes requiresLocation return false and getGeom and getDisplayGeom return empty
	 * results, whatever the awareness is.
	 */
	public static enum PlaceType { /** Placed at a fixed location. */ PLACED, /** A template without a fixed location. */ TEMPLATE }
	
	/** How occupants know about a trigger. */
	public static enum Awareness {
		/** The occupant must be within the influence radius and have line-of-sight to the trigger. */
		LINE_OF_SIGHT(Intl.intl("Line of Sight"), Intl.intl("The occupant must be within the influence radius and have\n" +
				"line-of-sight to the trigger.")),
		
		/** The occupant must be in the same room as the trigger. */
		ROOM_ONLY(Intl.intl("Same Room"), Intl.intl("The occupant must be in the same room as the trigger.")),

		/** The occupant must be in one of the specified rooms. */
		ROOMS(Intl.intl("Specified Rooms"), Intl.intl("The occupant must be in one of the specified rooms.")),
		
		/** The occupant always knows about the trigger. */
		GLOBAL(Intl.intl("Global"), Intl.intl("The occupant always knows about the trigger.")),
		
		;
		
		/** Name of this awareness type. */
		public final String name;
		/** Description of this awareness type. */
		public final String desc;
		
		Awareness(final String name, final String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	/** Controls when an awareness trigger's influence value starts. */
	public static enum InfluenceFrom {
		/** Influence value starts at trigger creation. */
		ATTRACTOR_CREATION(Intl.intl("Trigger"), Intl.intl("The trigger's influence value starts when it is created.")),
		
		/** Influence value starts at the beginning of the simulation. */
		SIMULATION_START(Intl.intl("Global"), Intl.intl("The trigger's influence value starts at the beginning of the simulation.")),
		
		;
		
		/** Name of when to start the influence value. */
		public final String name;
		/** Description of when to start the influence value. */
		public final String desc;
		
		InfluenceFrom(final String name, final String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	/**
	 * The second constructor argument is the value returned when the property has not been set, so
	 * a new Attractor is PLACED.
	 */
	public static final IPropertySet.Prop<PlaceType> TYPE = new IPropertySet.Prop<>(1821138651, PlaceType.PLACED);
	
	public static final IPropertySet.Prop<Integer> RANK = new IPropertySet.Prop<>(133663026, 0);
	public static final IPropertySet.Prop<Boolean> REQUIRES_COMPLETION = new IPropertySet.Prop<>(306752291, Boolean.FALSE);
	
	/** How occupants become aware of the trigger. */
	public static final IPropertySet.Prop<Awareness> AWARENESS = new IPropertySet.Prop<>(-2110148814, Awareness.LINE_OF_SIGHT);
	public static final IPropertySet.Prop<Boolean> REMEMBER_OUTSIDE_AWARENESS = new IPropertySet.Prop<>(141894139, Boolean.FALSE);
	
	/** The attractor's location in 3D coordinates. */
	public static final TopologyProp<Point3d> LOCATION = new TopologyProp<>(128448899, new Point3d(0,0,0));
	/* Normal of the room that the trigger is in. */
	public static final IPropertySet.Prop<Vector3d> ROOM_NORMAL = new IPropertySet.Prop<>(92873722, new Vector3d(0,0,1));
	
	/** Radius an occupant must be within for line-of-sight awareness. */
	public static final IPropertySet.Prop<UnitDouble> INFLUENCE_RADIUS = new IPropertySet.Prop<>(10070259, new UnitDouble(2, SI.METER));
	
	// Deprecated: kept for backward-compatibility. Replaced by ATTR_INFLUENCE.
	@Deprecated private static final IPropertySet.Prop<UnitDouble> INFLUENCE = new IPropertySet.Prop<>(37024035, new UnitDouble(100, NonSI.PERCENT));
	
	/** The trigger's influence, controlling the probability that an occupant uses the trigger. */
	public static final IPropertySet.Prop<IVariant<UnitDouble>> ATTR_INFLUENCE = new IPropertySet.Prop<>(183743272, new ConstVariant<>(new UnitDouble(100, NonSI.PERCENT)));
	/** Controls when an attractor's influence value starts. */
	public static final IPropertySet.Prop<InfluenceFrom> ATTR_INFLUENCE_FROM = new IPropertySet.Prop<>(83336126, InfluenceFrom.ATTRACTOR_CREATION);
	
	/** The behavior used for the trigger. See {@link Behavior}. */
	public static final IPropertySet.Prop<Behavior> BEHAVIOR = new IPropertySet.Prop<>(266417039, WAIT_AT_ATTRACTOR_BEHAVIOR);
	/** Wait time used with {@link #WAIT_AT_ATTRACTOR_BEHAVIOR}. */
	public static final IPropertySet.Prop<IDistributedVal<UnitDouble>> WAIT_TIME = new IPropertySet.Prop<>(-1752198270, new ConstantCurve(new UnitDouble(5, SI.SECOND)));
	public static final IPropertySet.Prop<UnitDouble> WAIT_RADIUS = new IPropertySet.Prop<>(142645281, new UnitDouble(1, SI.METER));
	
	/** Rooms used with {@link Awareness#ROOMS} awareness. */
	public static final IPropertySet.Prop<Set<IEgressOccupiable>> ROOMS = new IPropertySet.Prop<>(6464059, Collections.emptySet());
	
	/** Occupant reaction time to the trigger. */
	public static final IPropertySet.Prop<IAttractorTime> OCC_REACT_TIME = new IPropertySet.Prop<>(262705962, IAttractorTime.Auto.INSTANCE);
	
	/** If checked, ignores the occupant's susceptibility to triggers and uses only the trigger's *Influence* to control the probability that an occupant uses the trigger. */
	public static final DetailedProp<Boolean> IGNORE_OCC_SUSC = new DetailedProp<>(2029627442, Intl.intl("Ignore Occupant Susceptibility"), 
			Intl.intl("If checked, ignores the occupant's susceptibility to triggers and uses only<br>the trigger's <b>Influence</b> to control the probability that an occupant<br>uses the trigger."), 
			false, 
			null, 
			v -> v, 
			null);
	/** Defines which occupants can be affected by the attractor. Only occupants with the specified tags are affected. */
	public static final DetailedProp<ObjsFilter<String>> OCC_TAG_FILTER = new DetailedProp<>(43792304946L, Intl.intl("Allowed Occupants:"), 
			Intl.intl("Defines which occupants can be affected by the trigger. Only occupants with\nthe specified tags are affected."), 
			ObjsFilter.acceptAll(), 
			(md, inline) -> {
				final Supplier<IValEditor<ObjsFilter<String>>> getEditor = () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, String.class, new TagsEditor(true)));
				if (!inline)
					return new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Allow Occupants with Tags"), getEditor, v -> v.format(30));
				else
					return getEditor.get();
			}, 
			v -> v.clone(), 
			v -> v.format(30));
	/** Minimum number of times an occupant must become aware of this trigger (or this trigger's instances if its a template) before
	 * the occupant will consider this trigger. */
	public static final DetailedProp<Integer> AWARENESS_COUNT = new DetailedProp<>(3473347916419L, Intl.intl("Min. Awareness Count:"), 
			Intl.intl("The minimum number of times an occupant must become aware of the trigger or a\n" +
					"trigger template's instances before the occupant will consider the trigger."), 
			1, (md, inline) -> new ValueFieldEditor<>(Integer.class, ValueFields.intFld(IntVR.ge(1))), 
			v -> v, v -> v.toString());
	/** Minimum amount of time an occupant must be aware of the trigger (or this trigger's instances if its a template) before
	 * the occupant will consider this trigger. */
	public static final DetailedProp<UnitDouble> AWARENESS_TIME = new DetailedProp<>(547914007471L, Intl.intl("Min. Awareness Time:"), 
			Intl.intl("The minimum amount of time an occupant must be aware of the trigger or a\n" +
					"trigger template's instances before they will consider the trigger."), 
			new UnitDouble(0, SI.SECOND), 
			(md, inline) -> new UDValEditor(MerlinValueFields.udFld(DoubleVR.ge(0), SI.SECOND, 1)), 
			v -> v, 
			UnitDouble::toString);
	/** Composite awareness time & count. */
	public static final DetailedProp<PropertySet> AWARENESS_CRITERIA = new DetailedProp<>(516526125731L, Intl.intl("Awareness Requirements:"), 
			Intl.intl("Specifies additional awareness requirements before an occupant will consider the trigger."), 
			new PropertySet(), 
			(md, inline) -> new PopupValEditor<>(PopupValEditor.Mode.HTML, PropertySet.class, Intl.intl("Awareness Requirements"), () -> new PropertySetEditor(md, Arrays.asList(new INamedProp[] {AWARENESS_COUNT, AWARENESS_TIME})), Attractor::formatAwarenessCriteria), 
			v -> v.clone(),
			Attractor::formatAwarenessCriteria);
	
	private static String formatAwarenessCriteria(final PropertySet props) {
		return String.format("Count &ge; %d, Time &ge; %s", props.get(AWARENESS_COUNT), Global.format(props.get(AWARENESS_TIME), 1));
	}

	/**
	 * Must stay below every Prop declaration, because static initializers run in textual order and
	 * a Prop field declared later would still be null when this list is built; cyclicEquals walks
	 * this list.
	 */
	private static final List<IPropertySet.Prop<?>> DECLARED_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(Attractor.class);
	/**
	 * Insertion-ordered: the declared props first, then name, visibility, enabled and tags, which
	 * are handled outside d_props; getPropTypes returns this set for any options value.
	 */
	public static final Set<Object> PROPS = Sets.appendLHS(new LinkedHashSet<>(DECLARED_PROPS), 
			NamedMerlinObj.NAME, MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.TAGS);
	
	/** Room we're in. */
	@SkipDep private transient IEgressOccupiable d_room;
	/**
	 * Backing store for every Prop value except AWARENESS_CRITERIA, which get and set build from
	 * and split into AWARENESS_COUNT and AWARENESS_TIME.
	 */
	private PropertySet d_props;
	/**
	 * isVisible also requires d_enabled, so a disabled attractor reads as hidden even while this
	 * stays true.
	 */
	private boolean d_visible = true;
	private boolean d_enabled = true;
	
	public Attractor(final String name) {
		super(name);
		// Starts empty, so every get returns the Prop's default until a value is set.
		this.d_props = new PropertySet();
	}
	
	private void readObject(final ObjectInputStream is) throws ClassNotFoundException, IOException {
		// Restores fields first; d_room is transient and stays null until readTopology or
		// updateTopo assigns it.
		is.defaultReadObject();
		
		/* Backward compatibility. */
		if (d_props.isDefined(Attractor.INFLUENCE)) {
			// An older stored INFLUENCE of, for example, 50% becomes ATTR_INFLUENCE =
			// ConstVariant(50%), and the old key is then removed so the migration runs only once
			// per stored object.
			final UnitDouble influence = d_props.get(Attractor.INFLUENCE);
			d_props.setIfNotDefault(Attractor.ATTR_INFLUENCE, new ConstVariant<>(influence));
			
			d_props.remove(Attractor.INFLUENCE);
		}
	}
	
	@Override
	public Attractor clone() {
		// The copy gets its own PropertySet, so editing the clone does not change this attractor's
		// values.
		final Attractor clone = (Attractor)super.clone();
		clone.d_props = this.d_props.clone();
		// The copy starts with no room and is tied to one only through a later topology update or
		// setLocation.
		clone.d_room = null;
		return clone;
	}
	
	/**
	 * Compares class, name, every declared prop and tags while passing comparedSet through so
	 * cycles between objects end; visibility, enabled and d_room are not compared.
	 */
	public boolean cyclicEquals(final Object comparable, final HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) return true;
		if (comparable == null || !this.getClass().equals(comparable.getClass())) return false;
		final Attractor attr = (Attractor)comparable;
		if (!this.getName().equals(attr.getName())) return false;
		
		// ROOMS goes through the set helper with comparedSet, which is why the loop below skips
		// it.
		if (!theUtil.surrogateSetsEqual(this.get(ROOMS), attr.get(ROOMS), comparedSet)) return false;
		for (final IPropertySet.Prop<?> prop : DECLARED_PROPS)
			if (prop != ROOMS && !theUtil.equal(this.get(prop), attr.get(prop), comparedSet)) return false;
		
		if (!theUtil.surrogateSetsEqual(this.get(MerlinData.TAGS), attr.get(MerlinData.TAGS), comparedSet)) return false;
		
		return true;
	}
	
	public IEgressOccupiable getRoom() {
		return this.d_room;
	}

	/**
	 * d_room is transient, so the room is written here; readTopology reads it back with a single
	 * readObject in the same position.
	 */
	@Override public void writeTopology(final ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_room);
	}
	@Override public void readTopology(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable)ois.readObject();
	}
	
	/**
	 * The snapshot is a clone, so later edits to this object do not reach it; restoreFrom copies
	 * its state back.
	 */
	@Override public Object getRestoreObj() {
		return this.clone();
	}
	@Override public void restoreFrom(final Object obj) {
		// Any object that is not an Attractor is ignored without error.
		if (!(obj instanceof Attractor))
			return;
		final Attractor source = (Attractor)obj;
		
		this.pauseUpdates();
		
		this.setName(source.getName());
		// The source's PropertySet is adopted by reference, not copied, so the source must not be
		// edited afterwards; d_room is left unchanged.
		this.d_props = source.d_props;
		this.d_enabled = source.d_enabled;
		this.d_visible = source.d_visible;
		
		// TOPOLOGY is raised because the restored props may hold a different LOCATION, followed by
		// a general change event.
		this.changedEvt(MerlinData.TOPOLOGY);
		this.changedEvt();
		this.resumeUpdates();
	}
	
	@Override public Set<Object> getPropTypes(final int options) {
		return PROPS;
	}
	
	public <T> T get(final IPropertySet.Prop<T> prop) {
		// AWARENESS_CRITERIA is never stored; each call builds a new set from the two stored
		// props, so changing the returned set does not change the attractor.
		if (prop == AWARENESS_CRITERIA) {
			final KnownPropertySet props = new KnownPropertySet(AWARENESS_COUNT, AWARENESS_TIME);
			props.setIfNotDefault(AWARENESS_COUNT, this.get(AWARENESS_COUNT));
			props.setIfNotDefault(AWARENESS_TIME, this.get(AWARENESS_TIME));
			return (T)props;
		} else {
			return this.d_props.get(prop);
		}
	}
	public <T> void set(final IPropertySet.Prop<T> prop, final T value) {
		// The composite value is split into its two parts; each inner set raises its own events,
		// and the pause groups them into one batch.
		if (prop == AWARENESS_CRITERIA) {
			this.pauseUpdates();
			final PropertySet props = (PropertySet)value;
			this.set(AWARENESS_COUNT, props.get(AWARENESS_COUNT));
			this.set(AWARENESS_TIME, props.get(AWARENESS_TIME));
			this.resumeUpdates();
		} else if (!Objects.equals(this.d_props.get(prop), value)) {
			this.d_props.setIfNotDefault(prop, value);
			
			this.pauseUpdates();
			// Only props of type TopologyProp, such as LOCATION, also raise TOPOLOGY; for example,
			// moving LOCATION raises TOPOLOGY and then the LOCATION event.
			if (prop instanceof TopologyProp)
				this.changedEvt(MerlinData.TOPOLOGY);
			this.changedEvt(prop);
			this.resumeUpdates();
		}
	}
	
	public boolean isEnabled() {
		return this.d_enabled;
	}
	public void setEnabled(final boolean enabled) {
		// Nothing happens when the value is unchanged, so no events are raised.
		if (enabled == this.d_enabled) return;
		
		this.d_enabled = enabled;
		// VISIBILITY and TOPOLOGY are raised along with ENABLED because isVisible depends on
		// d_enabled.
		this.changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
	}
	
	@SuppressWarnings("unchecked")
	@Override public <T> void setProperty(final Object property, final T value) {
		// Dispatches on the key: any Prop goes to set, three MerlinData and name keys go to their
		// setters, and any other key is silently ignored.
		if (property instanceof IPropertySet.Prop) this.set((IPropertySet.Prop<T>)property, value);
		else if (property == MerlinData.VISIBILITY) this.setVisible((Boolean)value);
		else if (property == NamedMerlinObj.NAME) this.setName((String)value);
		else if (property == MerlinData.ENABLED) this.setEnabled((Boolean)value);
	}
	@Override public Object getProperty(final Object property) {
		// Mirrors setProperty; a key it does not handle returns NOT_SUPPORTED instead of throwing.
		if (property instanceof IPropertySet.Prop) return this.get((IPropertySet.Prop)property);
		else if (property == MerlinData.VISIBILITY) return this.isVisible();
		else if (property == NamedMerlinObj.NAME) return this.getName();
		else if (property == MerlinData.ENABLED) return this.isEnabled();
		else return NOT_SUPPORTED;
	}
	
	@Override public boolean isVisible() {
		return this.d_visible && this.d_enabled;
	}
	@Override public void setVisible(final boolean visible) {
		if (this.d_visible != visible) {
			// Only a real change raises VISIBILITY.
			this.d_visible = visible;
			this.changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	public boolean isTemplate() {
		return this.get(TYPE) == PlaceType.TEMPLATE;
	}
	
	/* Implement IEgressObj minimal functionality. An attractor is only connected to an IEgressOccupiable. */
	@SuppressWarnings("unchecked")
	@Override public Class<? extends IEgressObj>[] getTopoTypes() {
		// The only topology type is a room, so an attractor connects to at most one occupiable
		// object.
		return new Class[] {IEgressOccupiable.class};
	}
	
	@Override public Collection<? extends IEgressObj> getConnections() {
		// Returns either the current room alone or nothing.
		return this.d_room != null ? Collections.singleton(this.d_room) : Collections.emptyList();
	}
	@Override public boolean hasOpenSpots(final Class<? extends IEgressObj> type) {
		// Open while no room is assigned, whatever type is asked about.
		return this.d_room == null;
	}
	@Override public void disconnectFrom(final IEgressObj conn) {
		// Any object other than the current room is ignored.
		if (conn == this.d_room) {
			this.d_room = null;
			
			this.pauseUpdates();
			// Resets the normal to +Z, which matches ROOM_NORMAL's default (0,0,1) while no room
			// is assigned.
			this.set(Attractor.ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			this.changedEvt();
			this.resumeUpdates();
		}
	}
	@Override public void connectTo(final IEgressObj conn) {
		// Does nothing; the room is assigned in updateTopo or setLocation.
		if (conn instanceof IEgressOccupiable) {
			// The room is assigned during topology updates.
		}
	}
	
	@Override public boolean updateTopo() {
		// Probes a vertical segment 1e-6 above to 1e-6 below the location; for LOCATION (3,4,0)
		// that is (3,4,0.000001) to (3,4,-0.000001).
		Point3d loc = this.get(Attractor.LOCATION);
		/* Search from just above to just below the location. */
		final GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData)this.getDomain(), new Point3d(loc.x, loc.y, loc.z+1e-6), new Point3d(loc.x, loc.y, loc.z-1e-6), 1);
		// When no room is found, the current d_room and ROOM_NORMAL are kept.
		if (room != null) {
			this.pauseUpdates();
			this.d_room = room.room;
			this.set(Attractor.ROOM_NORMAL, room.faceNormal);
			// Only the local variable changes; the stored LOCATION is not written here.
			loc = room.p;
			this.changedEvt();
			this.resumeUpdates();
		}
		// Returns true whether or not a room was found.
		return true;
	}
	@Override public Point3d astarProject(final IEgressObj obj, final Point3d p) {
		// A* treats the attractor as a single point, so both projection and shared point are its
		// location, whatever the arguments.
		return this.get(Attractor.LOCATION);
	}
	@Override public Point3d astarGetSharedPt(final IEgressObj adj) {
		return this.get(Attractor.LOCATION);
	}
	
	/**
	 * Marker type: set() raises a TOPOLOGY event for props of this class in addition to the prop's
	 * own event.
	 */
	public static class TopologyProp<T> extends IPropertySet.Prop<T> {
		public TopologyProp(final Object key, final T defVal) {
			super(key, defVal);
		}
	}
	
	/** Sets the trigger's location.
	 * @param room The room containing the location, or null.
	 * @param loc Location to place. */
	public void setLocation(final IEgressOccupiable room, final Vector3d roomNormal, final Point3d loc) {
		// Returns early only when location, normal and room all match, so an unchanged call raises
		// no event.
		if (loc.equals((Tuple3d)this.d_props.get(Attractor.LOCATION)) && roomNormal.equals((Tuple3d)this.d_props.get(Attractor.ROOM_NORMAL)) && this.d_room == room)
			return;
		
		// Writes d_props directly rather than through set(), so a single general change event is
		// raised at the end.
		this.d_props.set(LOCATION, loc);
		this.d_props.set(Attractor.ROOM_NORMAL, roomNormal);
		// Connections are changed only while the attractor belongs to a domain; otherwise only
		// d_room is updated.
		if (room != this.d_room) {
			if (this.getDomain() != null) {
				if (this.d_room != null) {
					this.d_room.disconnectFrom(this);
					// disconnectFrom resets ROOM_NORMAL to +Z, so the normal is written again.
					this.disconnectFrom(this.d_room);
					// The previous line's disconnectFrom resets ROOM_NORMAL to +Z, so the given
					// normal has to be written again afterwards.
					this.d_props.set(Attractor.ROOM_NORMAL, roomNormal);
				}
				if (room != null) {
					room.connectTo(this);
				}
			}
			this.d_room = room;
		}
		this.changedEvt();
	}
	
	/** Whether or not this trigger requires a location. */
	public boolean requiresLocation() {
		// Reads the stored props, so AWARENESS_CRITERIA plays no part in the decision.
		return requiresLocation(this.d_props);
	}
	
	/** Whether or not a trigger with the given properties requires a location. */
	public static boolean requiresLocation(final IPropertySet props) {
		// A template never needs a location. LINE_OF_SIGHT and ROOM_ONLY always do, and ROOMS or
		// GLOBAL do only with the placeholder wait behavior; for example, GLOBAL with any other
		// behavior returns false.
		if (props.get(Attractor.TYPE) == PlaceType.TEMPLATE) return false;
		
		switch (props.get(Attractor.AWARENESS)) {
		case LINE_OF_SIGHT:
		case ROOM_ONLY:
			return true;
		case ROOMS:
		case GLOBAL:
			return props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
		default:
			assert false;
			return false;
		}
	}
	
	@Override public IGeomNode getGeom() {
		// Follows the same cases as requiresLocation, so geometry exists exactly when a location
		// is required.
		if (this.get(TYPE) == PlaceType.TEMPLATE) return GeomNodeUtil.EMPTY_NODE;
		
		switch (this.get(Attractor.AWARENESS)) {
		case LINE_OF_SIGHT:
			// Line of sight uses the room-bound geometry that carries INFLUENCE_RADIUS; the other
			// cases use a bare point.
			return GeomNodeUtil.newNode(this.getLocGeom());
		case ROOM_ONLY: return GeomNodeUtil.newNode(this.getPointGeom());
		case ROOMS:
		case GLOBAL:
			return this.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR ? GeomNodeUtil.newNode(this.getPointGeom()) : GeomNodeUtil.EMPTY_NODE;
		default:
			assert false;
			return GeomNodeUtil.EMPTY_NODE;
		}
	}
	
	private RoomLocationGeometry getLocGeom() {
		// The radius is converted to Geometry.LENGTH_UNIT, so the default 2 m is expressed in the
		// geometry's own unit.
		return new RoomLocationGeometry(this.d_room, this.get(ROOM_NORMAL), this.get(LOCATION), this.get(INFLUENCE_RADIUS).getValue(Geometry.LENGTH_UNIT));
	}
	
	private Point getPointGeom() {
		return new Point(this.get(Attractor.LOCATION));
	}
	
	@Override public void setGeom(final IGeomNode geom) {
		// Flattens the node to one local geometry and passes it to the overload below.
		this.setGeom(geom.flatten().getLocalGeom());
	}
	public void setGeom(final IGeom geom) {
		// Room-based geometry updates radius, room, normal and location in one paused batch, a
		// Point updates LOCATION only, and any other geometry type is ignored.
		if (geom instanceof RoomLocationGeometry) {
			final RoomLocationGeometry roomGeom = (RoomLocationGeometry)geom;
			
			this.pauseUpdates();
			this.set(Attractor.INFLUENCE_RADIUS, new UnitDouble(roomGeom.radius, Geometry.LENGTH_UNIT));
			this.setLocation(roomGeom.room, roomGeom.normal, roomGeom.location);
			this.resumeUpdates();
		} else if (geom instanceof Point) {
			final Point point = (Point)geom;
			
			// Goes through set(), so as a TopologyProp change this also raises TOPOLOGY, but the
			// room is left for updateTopo to find.
			this.set(Attractor.LOCATION, point.loc);
		}
	}
	
	/**
	 * Orange fill for the line-of-sight face and for point-style vertices.
	 */
	private static final Color BASE_COLOR = Color.ORANGE;

	@Override public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		// Templates are never drawn, matching the empty geometry getGeom returns for them.
		if (this.get(TYPE) == PlaceType.TEMPLATE) return DisplayGeom.EMPTY;

		final IGeomNode geom = this.getGeom();

		final PropsBuilder gprops = new PropsBuilder();

		// Shared by ROOM_ONLY and by ROOMS or GLOBAL with the wait behavior: one orange vertex of
		// size 12.
		final Runnable addPointProps = () -> {
			gprops.add(new IPrimProps.Vertex(BASE_COLOR, 12));
		};

		switch (this.get(Attractor.AWARENESS)) {
		case LINE_OF_SIGHT:
			// Line of sight shows a stippled black edge of width 2, an orange face and black
			// vertices of size 8.
			gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
			gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));

			gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
			break;

		case ROOM_ONLY:
			addPointProps.run();
			break;

		case ROOMS:
		case GLOBAL:
			// With any other behavior both geometry and props are empty, so nothing is drawn.
			if (this.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR)
				addPointProps.run();
			break;
		}

		// Awareness values without a case above get no primitive props.
		return new DisplayGeom(geom, gprops);
	}
	
	public void takeDepSnapshot(final DepList deps) {
		/* The placeholder wait behavior is not a dependency. */
		final Behavior behavior = this.get(BEHAVIOR);
		// Identity check against the singleton, so only a real model behavior is reported as a
		// REQUIRED dependency.
		if (behavior != Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR)
			deps.add(DLink.REQUIRED, this.get(Attractor.BEHAVIOR));
		
		// Rooms and tags are recorded as WEAK links, unlike the behavior.
		deps.add(DLink.WEAK, this.get(ROOMS));
		deps.add(DLink.WEAK, this.get(MerlinData.TAGS));
	}
	
	@Override public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
		// Checks run in order: behavior by identity first, then room membership, then tags as the
		// fallback.
		if (old == this.get(Attractor.BEHAVIOR)) {
			// A behavior can only be swapped, never removed, so the replacement must not be null.
			assert replacement != null;
			this.set(BEHAVIOR, (Behavior)replacement);
		} else if (this.get(ROOMS).contains(old)) {
			// Works on an identity-based copy so the set in d_props is not changed and set() sees
			// a new value and raises its event.
			Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>(this.get(ROOMS));
			rooms.remove(old);
			// A null or non-room replacement simply drops the old room.
			if (replacement instanceof IEgressOccupiable)
				rooms.add((IEgressOccupiable)replacement);
			if (rooms.isEmpty())
				rooms = Collections.emptySet();
			this.set(Attractor.ROOMS, rooms);
		} else {
			// Anything that is neither the behavior nor a listed room is handed to the tag helper.
			TagsUtil.replaceDependency(this, old, replacement);
		}
	}
}
