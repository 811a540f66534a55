package merlin.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Represents a single elevator system in MERLIN.
 */
public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc, ISurrogate, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 2273482934324398172L;

	// Default elevator call distance, measured as this distance from the elevator edge
	public static final UnitDouble DEFAULT_ELEVATOR_CALL_DIST = new UnitDouble(0.5, SI.METER);
	// Default open and close door times for all levels; used when a room level is added to an elevator.
	public static final UnitDouble DEFAULT_OPEN_DOOR_TIME = new UnitDouble(3.5, SI.SECOND);
	public static final UnitDouble DEFAULT_CLOSE_DOOR_TIME = new UnitDouble(3.5, SI.SECOND);

	// All relevant properties for Elevator.
	public static final Object PROP_DISCHARGE_ROOM = "Elevator.DISCHARGE_ROOM",
			PROP_DISCHARGE_FLOOR = "Elevator.DISCHARGE_FLOOR",
			PROP_OPEN_DELAY = "Elevator.OPEN_DELAY",
			PROP_CLOSE_DELAY = "Elevator.CLOSE_DELAY",
			PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS",
			PROP_FLOOR_PRIORITY = "Elevator.FLOOR_PRIORITY",
			PROP_LEVEL_DATA = "Elevator.LEVEL_DATA",
			PROP_NOMINAL_LOAD = "Elevator.NOMINAL_LOAD",
			PROP_DOUBLE_DECK = "Elevator.DOUBLE_DECK",
			PROP_CALL_DISTANCE = "Elevator.CALL_DISTANCE",
			PROP_INIT_FLOOR = "Elevator.INIT_FLOOR",
			PROP_TYPE = "Elevator.TYPE",
			PROP_TIMING_MODEL = "Elevator.TIMING_MODEL";

	// All properties for elevator components.
	public static final Set<Object> LOCAL_PROPS = Sets.appendLHS(GeomComposite.PROP_TYPES, new Object[] {
			PROP_DISCHARGE_ROOM, PROP_DISCHARGE_FLOOR, PROP_OPEN_DELAY, PROP_CLOSE_DELAY,
			PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA, PROP_FLOOR_PRIORITY, PROP_NOMINAL_LOAD, 
			PROP_DOUBLE_DECK, PROP_CALL_DISTANCE, PROP_INIT_FLOOR, PROP_TYPE, PROP_TIMING_MODEL, MerlinData.TAGS});
	private static final Set<Object> ALL_PROPS = Sets.appendLHS(LOCAL_PROPS,
			new Object[] {MerlinData.ENABLED});

	/** Registers a weak dependency on the tags of this elevator. */
	public void takeDepSnapshot(final DepList deps) {
		deps.add(DLink.WEAK, getTags());
	}

	@Override
	public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
		TagsUtil.replaceDependency(this, old, replacement);
	}

	/** The data for each level served by the elevator. */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 525324190123487L;
		/** Delay between the door fully opening and flow transportation. */
		public final UnitDouble openTime;
		/** Delay between flow transportation and the door fully closing. */
		public final UnitDouble closeTime;
		/** Delay between the door fully closing and the elevator arriving. */
		public final UnitDouble delay;
		public LevelData(final UnitDouble openTime0, final UnitDouble closeTime0, final UnitDouble delay0) {
			openTime = openTime0;
			closeTime = closeTime0;
			delay = delay0;
		}
		@Override
		public int hashCode() {
			// Arbitrary modulation.
			return -202497206 + Objects.hash(openTime, closeTime, delay);
		}
		@Override
		public boolean equals(final Object obj) {
			if(obj == this) {
				return true;
			} else if(!(obj instanceof LevelData)) {
				return false;
			}
			LevelData ld = (LevelData) obj;
			return openTime.equals(ld.openTime) && closeTime.equals(ld.closeTime) && delay.equals(ld.delay);
		}
	}

	// -----------------------------------------------------------
	//                     Fields
	// -----------------------------------------------------------

	/** Maps each room to its corresponding level data. */
	@SkipDep
	private Map<ElevatorRoom, LevelData> d_roomLevelData;
	/** The room through which occupants discharge from the elevator. */
	@SkipDep
	private ElevatorRoom d_dischargeRoom;
	/** The order in which levels are serviced by the elevator. */
	@SkipDep
	private List<ElevatorRoom> d_levelPriority;
	/** The mathematical timing model used to calculate elevator cycles. */
	private IElevatorTimingModel d_timingModel;
	/** Door open and delay times from the elevator cab (not elevator arriving). */
	private UnitDouble d_openDelay, d_closeDelay;
	/** Nominal occupant capacity for the elevator. */
	private UnitDouble d_nominalLoad;
	/** Specifies whether this elevator is double-decked. */
	private boolean d_doubleDeck;
	/** Distance within which elevator calls can be made (typically half the width of the elevator lobby). */
	private UnitDouble d_callDistance;
	/** The room that the elevator dispatches from in the absence of occupants. */
	@SkipDep
	private ElevatorRoom d_initRoom;
	/** The type-classification of this elevator. */
	private ElevatorType d_type;
	/** Stored cached tags for this elevator. */
	private Set<Tag> d_tags;

	// -----------------------------------------------------------
	//                     Methods
	// -----------------------------------------------------------

	/** @see CompFilter */
	@Override
	public Predicate<ICompElement> getFilter() {
		return CompFilter.INSTANCE;
	}

	/**
	 * To ensure hierarchy is not disturbed, don't allow people to add anything but
	 * a member of these {@link ElevatorRoom}s.
	 */
	private static class CompFilter implements Predicate<ICompElement> {
		public static final CompFilter INSTANCE = new CompFilter();
		@Override
		public boolean test(final ICompElement obj) {
			if(obj instanceof ElevatorRoom) {
				ElevatorRoom er = (ElevatorRoom) obj;
				// Avoids hierarchy confusion. If er has no parent yet, it's not part of the main hierarchy.
				if(er.getDomain() != null && ((MerlinData) er.getDomain()).hierarchy.getParent(er) != null) {
					return false;
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public Object getRestoreObj() {
		// The restore snapshot shares the priority list, rooms and tag set by reference rather
		// than copying them; the level data map is the only one refilled entry by entry into the
		// clone's own map.
		Elevator clone = (Elevator) super.getRestoreObj();
		clone.d_roomLevelData.putAll(d_roomLevelData);
		clone.d_levelPriority = d_levelPriority;
		clone.d_dischargeRoom = d_dischargeRoom;
		clone.d_initRoom = d_initRoom;
		clone.d_tags = d_tags;
		return clone;
	}

	@Override
	public Object clone() {
		// A clone starts with no rooms wired in, so room-keyed state (level data, priority,
		// discharge and initial room) is reset rather than pointing at rooms owned by this
		// elevator.
		Elevator _clone = (Elevator) super.clone();
		_clone.d_roomLevelData = new LinkedIdentityHashMap<>();
		_clone.d_levelPriority = Collections.EMPTY_LIST;
		_clone.d_dischargeRoom = null;
		_clone.d_initRoom = null;
		_clone.setNominalLoad(d_nominalLoad);
		_clone.setTags(d_tags);
		return _clone;
	}

	public void restoreFrom(final Object obj) {
		if(!(obj instanceof Elevator)) {
			return;
		}
		final Elevator elev = (Elevator) obj;
		// Updates stay paused across the whole restore so listeners see one change event at the
		// end, not one per setter.
		pauseUpdates();
		super.restoreFrom(obj);
		// The discharge and initial rooms are only accepted if they are members, so these setters
		// must run after super.restoreFrom has restored the members.
		setDischargeRoom(elev.d_dischargeRoom);
		setInitRoom(elev.d_initRoom);
		setDoorDelays(elev.d_openDelay, elev.d_closeDelay);
		// The priority list is assigned by reference; it is treated as immutable here because
		// remove replaces it with a new list instead of editing it in place.
		d_levelPriority = elev.d_levelPriority;
		d_roomLevelData.clear();
		d_roomLevelData.putAll(elev.d_roomLevelData);
		setNominalLoad(elev.d_nominalLoad);
		setDoubleDeck(elev.isDoubleDeck());
		setCallDistance(elev.getCallDistance());
		setInitRoom(elev.getInitRoom());
		setType(elev.getType());
		setTimingModel(elev.getTimingModel());
		setTags(elev.getTags());
		changedEvt();
		resumeUpdates();
	}
	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Have all subobjects write their topology.
		for(IEgressObj obj : getDeepMembers(IEgressObj.class)) {
			obj.writeTopology(out);
		}
	}
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Lets subobjects define their topological members properly. 
		for(IEgressObj obj : getDeepMembers(IEgressObj.class)) {
			obj.readTopology(in);
		}
		// Streams written without a tag set leave this null; an empty identity set keeps getTags
		// from returning null.
		if(d_tags == null) {
			// Previously there were no tags.
			d_tags = new LinkedIdentityHashSet<>();
		}
	}

	/** Creates an elevator with the given name and type. */
	public Elevator(final String name, final ElevatorType type) {
		super(name);
		d_type = type;
		d_timingModel = IElevatorTimingModel.DEF_MODEL;
		d_roomLevelData = new LinkedIdentityHashMap<>();
		d_openDelay = new UnitDouble(5.0, SI.SECOND);
		d_closeDelay = new UnitDouble(5.0, SI.SECOND);
		// The shared empty list is immutable; every change goes through setLevelPriority or a
		// fresh copy in remove.
		d_levelPriority = Collections.EMPTY_LIST;
		d_tags = new LinkedIdentityHashSet<>();
		// A null nominal load means none has been set; setNominalLoad keeps null rather than
		// wrapping it.
		d_nominalLoad = null;
		d_doubleDeck = false;
	}
	public void add(final ICompElement obj) {
		// Anything other than an ElevatorRoom is silently ignored, matching the component filter.
		if(!(obj instanceof ElevatorRoom)) {
			return;
		}
		pauseUpdates();
		ElevatorRoom room = (ElevatorRoom) obj;
		super.add(obj);
		// Existing level data is kept, so re-adding a room does not reset its door times.
		if(!d_roomLevelData.containsKey(obj)) {
			// Add the default level data if the room has none yet.
			setLevelData(room, getDefaultLevelData(room));
		}
		// The first room added becomes the discharge room, so a non-empty elevator always has one
		// unless it is later cleared explicitly.
		if(d_dischargeRoom == null) {
			setDischargeRoom((ElevatorRoom) obj);
		}
		resumeUpdates();
	}
	public boolean remove(final ICompElement obj) {
		pauseUpdates();
		boolean result = super.remove(obj);
		if(result) {
			// Remove auxiliary data pertaining to this room. 
			if(obj == d_dischargeRoom) {
				// When the discharge room is removed, the first remaining member in iteration
				// order takes over; with no rooms left it becomes null.
				if(!isEmpty()) {
					setDischargeRoom((ElevatorRoom) getMembers().iterator().next());
				} else {
					// Don't discharge at all if no levels are defined.
					setDischargeRoom(null);
				}
			} if(obj == d_initRoom) {
				if(!isEmpty()) {
					setInitRoom((ElevatorRoom) getMembers().iterator().next());
				} else {
					// No initial room if no levels are defined.
					setInitRoom(null);
				}
			}
			// This runs after super.remove, so contains(room) is already false; the entry is
			// removed from the map directly.
			d_roomLevelData.remove(obj);
			// Drop the removed room from the priority order.
			if(d_levelPriority.contains(obj)) {
				// A copy is made first because the current list may be the immutable empty list or
				// a list shared with a restore snapshot.
				d_levelPriority = new ArrayList<>(d_levelPriority);
				d_levelPriority.remove(obj);
			}
		}
		resumeUpdates();
		return result;
	}
	public void clear() {
		d_roomLevelData.clear();
		d_dischargeRoom = null;
		d_initRoom = null;
		d_levelPriority = Collections.EMPTY_LIST;
		super.clear();
	}

	// Methods relating to the rooms and floors of the elevator.
	/** Gets the room associated with the discharge (MAIN EXIT) level. */
	public ElevatorRoom getDischargeRoom() {
		return d_dischargeRoom;
	}
	/** Sets the room associated with the discharge (MAIN EXIT) level. */
	public boolean setDischargeRoom(final ElevatorRoom dischargeRoom) {
		// A room that is not a member is rejected and reported as false; null is allowed and
		// clears the discharge level.
		if(dischargeRoom != null && !contains(dischargeRoom)) {
			return false;
		}
		d_dischargeRoom = dischargeRoom;
		changedEvt();
		return true;
	}
	/** Sets the discharge level to the room connected to the {@code floor}. */
	public boolean setDischargeFloor(final Floor floor) {
		// The floor map is rebuilt from the domain on each call; a floor with no matching room, or
		// no domain, gives false.
		ElevatorRoom room = getFloorLevelMap().get(floor);
		if(room == null) {
			return false;
		}
		return setDischargeRoom(room);
	}
	/** Gets the discharge Floor, which if null implies it is NOT connected to any floor. */
	public Floor getDischargeFloor() {
		Floor floor = getConnectedFloor(getDischargeRoom());
		return floor;
	}
	/** Returns the Floor connected to the ElevatorRoom, which if null is NOT part of a domain. */
	public Floor getConnectedFloor(final ElevatorRoom room) {
		if(getDomain() == null) {
			return null;
		}
		Floor floor = ElevatorUtil.getFloor((MerlinData) getDomain(), room);
		return floor;
	}
	/** Returns a {@code Map} of the Floors connected to the ElevatorRooms of this Elevator. */
	public Map<Floor, ElevatorRoom> getFloorLevelMap() {
		Map<Floor, ElevatorRoom> map = new LinkedIdentityHashMap<>();
		for(ElevatorRoom er : getDeepMembers(ElevatorRoom.class)) {
			// If two rooms map to the same floor, the later one in member order wins.
			Floor floor = ElevatorUtil.getFloor((MerlinData) getDomain(), er);
			if(floor != null) {
				map.put(floor, er);
			}
		}
		return map;
	}
	/**
	 * Like {@link #setLevelPriority(List)} but with floors. Floors without a room in this elevator are ignored.
	 * @see #setLevelPriority(List)
	 */
	public void setFloorPriority(final List<Floor> floors) {
		Map<Floor, ElevatorRoom> map = getFloorLevelMap();
		// Floors that do not map to a room are dropped, so the result can be shorter than the
		// input; duplicates are kept.
		ArrayList<ElevatorRoom> levelPriority = new ArrayList<>(floors.size());
		for(Floor floor : floors) {
			ElevatorRoom er = map.get(floor);
			if(er == null) {
				continue;
			}
			levelPriority.add(er);	
		}
		levelPriority.trimToSize();
		setLevelPriority(levelPriority);
	}
	/** Like {@link #getLevelPriority()} but with {@code Floor}s instead of {@code Room}s. */
	public List<Floor> getFloorPriority() {
		List<Floor> floorPriority = new ArrayList<>(d_levelPriority.size());
		for(ElevatorRoom er : d_levelPriority) {
			// Rooms whose floor cannot be resolved are skipped, so this list can be shorter than
			// the room priority.
			Floor floor = ElevatorUtil.getFloor((MerlinData) getDomain(), er);
			if(floor == null) {
				continue;
			}
			floorPriority.add(floor);
		}
		return floorPriority;
	}
	public Collection<Floor> getServableFloors() {
		return getFloorLevelMap().keySet();
	}
	/** Returns the ordered levels that this elevator will eventually reach, defining the path that it travels if it is not initially called. */
	public List<ElevatorRoom> getLevelPriority() {
		return Collections.unmodifiableList(d_levelPriority);
	}
	/** Sets the order of levels that this elevator will eventually reach, defining the path that it travels if it is not initially called. */
	public void setLevelPriority(final List<ElevatorRoom> priority) {
		// An empty list is swapped for the shared empty list; a non-empty list is kept by
		// reference, not copied.
		d_levelPriority = priority.isEmpty() ? Collections.EMPTY_LIST : priority;
		changedEvt();
	}
	/** Sets the delay between fully closing or opening the door and the elevator physically setting in motion or arriving, respectively. */
	public void setDoorDelays(final UnitDouble open, final UnitDouble close) {
		d_openDelay = open;
		d_closeDelay = close;
		changedEvt();
	}
	/** Like {@link #getCloseDelay()} but for the delay between fully opening the door and occupants beginning to board. */
	public UnitDouble getOpenDelay() {
		return d_openDelay;
	}
	/** Returns the delay between fully closing the door and the elevator physically setting in motion. */
	public UnitDouble getCloseDelay() {
		return d_closeDelay;
	}
	/** Return the gross number of adult occupants of the specified size factor. */
	public static double getNominalLoad(final UnitDouble areaUd, final double szFactor) {
		// The fill density falls as the size factor grows, as 3.062 * s^-1.21 per unit area: s = 1
		// gives 3.062, and for an area of 2 that is about 6.12 occupants. Both results are clamped
		// to be non-negative.
		double fillDens = Math.max(0, 3.062 * Math.pow(szFactor, -1.21));
		// Converts the area to the unit system's unit of index 4 before multiplying by the
		// density.
		double area = areaUd.getValue(SIUS.unit(UnitSystem.AREA));
		return Math.max(0, area * fillDens);
	}
	/** Returns the size factor for the given number of occupants; currently always 0. */
	public static double getSizeFactorFromLoad(UnitDouble areaUd, final double numOccs) {
		return 0;
	}
	/** Return the nominal load (number of occupants). */
	public UnitDouble getNominalLoad() {
		return d_nominalLoad;
	}
	/** Set the nominal load of the elevator. */
	public void setNominalLoad(final UnitDouble udNumOccs) {
		// The stored value is a new UnitDouble holding the same number and unit, so it does not
		// share the caller's instance.
		d_nominalLoad = udNumOccs == null ? null : new UnitDouble(udNumOccs.getValueNoUnit(), udNumOccs.getUnit());
		changedEvt();
	}
	/** Set whether the elevator is double-decked. */
	public void setDoubleDeck(final boolean doubleDeck) {
		d_doubleDeck = doubleDeck;
		changedEvt();
	}
	/** Returns {@code true} if this is a double-decked elevator. */
	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}
	/** Return the initial room from which the elevator dispatches from in the absence of calls. */
	public ElevatorRoom getInitRoom() {
		return d_initRoom;
	}
	/** Sets the room at which the elevator dispatches in the absence of calls. */
	public void setInitRoom(final ElevatorRoom initRoom) {
		// Non-member rooms are ignored with no event and no result; null clears the initial room.
		if(initRoom != null && !contains(initRoom)) {
			return;
		}
		d_initRoom = initRoom;
		changedEvt();
	}
	/** Return the initial floor from which the elevator dispatches from in the absence of calls. */
	public Floor getInitFloor() {
		return getInitRoom() != null ? getConnectedFloor(getInitRoom()) : null;
	}
	/** Sets the floor at which the elevator dispatches in the absence of calls. */
	public void setInitFloor(final Floor initFloor) {
		ElevatorRoom room = getFloorLevelMap().get(initFloor);
		if(room == null) {
			return;
		}
		setInitRoom(room);
	}
	/** Gets the type-classification of this elevator. */
	public ElevatorType getType() {
		return d_type;
	}
	/** Sets the type-classification of this elevator. */
	public void setType(final ElevatorType type) {
		d_type = type;
		changedEvt();
	}
	public IElevatorTimingModel getTimingModel() {
		return d_timingModel;
	}
	public void setTimingModel(final IElevatorTimingModel model) {
		// This throws if the current model is null, and a null argument is stored, so later calls
		// would fail here.
		if(d_timingModel.equals(model)) {
			return;
		}
		d_timingModel = model;
		changedEvt();
	}
	/** Returns the distance within which elevator calls can be made (typically half the width of the elevator lobby). */
	public UnitDouble getCallDistance() {
		return d_callDistance;
	}
	/** Sets the distance within which elevator calls can be made (typically half the width of the elevator lobby). */
	public void setCallDistance(final UnitDouble udCallDist) {
		d_callDistance = udCallDist == null ? null : new UnitDouble(udCallDist.getValueNoUnit(), udCallDist.getUnit());
		changedEvt();
	}
	/** Return the default {@code LevelData} associated with the {@code room}. */
	public LevelData getDefaultLevelData(final ElevatorRoom room) {
		return new LevelData(DEFAULT_OPEN_DOOR_TIME, DEFAULT_CLOSE_DOOR_TIME, new UnitDouble(0, SI.SECOND));
	}
	/** Sets the {@code LevelData} associated with the {@code ElevatorRoom}. */
	public void setLevelData(final ElevatorRoom room, final LevelData data) {
		// Level data can only be set for member rooms; passing null data removes the entry.
		if(!contains(room)) {
			return;
		}
		if(data != null) {
			d_roomLevelData.put(room, data);
		} else {
			d_roomLevelData.remove(room);
		}
		changedEvt();
	}
	/** Return the {@code LevelData} associated with this {@code room}. */
	public LevelData getLevelData(final ElevatorRoom room) {
		return d_roomLevelData.get(room);
	}
	/** Return a {@code Map} of the {@link LevelData} associated with each {@code Floor}. */
	public Map<Floor, LevelData> getFloorLevelData() {
		Map<Floor, LevelData> ld = new LinkedIdentityHashMap<>(d_roomLevelData.size());
		for(Map.Entry<ElevatorRoom, LevelData> entry : d_roomLevelData.entrySet()) {
			Floor floor = ElevatorUtil.getFloor((MerlinData) getDomain(), entry.getKey());
			if(floor != null) {
				ld.put(floor, entry.getValue());
			}
		}
		return ld;
	}
	/** Return a {@code Map} of the {@link LevelData} associated with each {@code Room}. */
	public Map<ElevatorRoom, LevelData> getRoomLevelData() {
		// This returns the live map, so callers' changes affect this elevator without firing a
		// change event.
		return d_roomLevelData;
	}
	public void setLevelData(final Map<Floor, LevelData> levelData) {
		pauseUpdates();
		Map<Floor, ElevatorRoom> floorMap = getFloorLevelMap();
		for(Map.Entry<Floor, LevelData> entry : levelData.entrySet()) {
			// Floors without a room in this elevator are skipped; updates stay paused so the batch
			// fires a single change at the end.
			ElevatorRoom er = floorMap.get(entry.getKey());
			if(er == null) {
				continue;
			}
			setLevelData(er, entry.getValue());
		}
		resumeUpdates();
	}

	/** Assign the tags of this elevator. */
	public void setTags(final Set<Tag> newTags) {
		// Tag sets are compared by equality; a new set that equals the current one is not stored
		// and fires no event.
		if(Objects.equals(d_tags, newTags)) {
			return;
		}
		d_tags = newTags;
		changedEvt();
	}
	/** Return the tags tied to this elevator. */
	public Set<Tag> getTags() {
		return d_tags;
	}

	// Properties and geometry of the elevator.
	@Override
	public Set<Object> getPropTypes(final int options) {
		// Option bit 1 selects only this class's own properties; otherwise the enabled flag is
		// included as well.
		if(MerlinUtil.test(options, 1)) {
			return LOCAL_PROPS;
		} else {
			return ALL_PROPS;
		}
	}
	public Object getProperty(final Object property) {
		// Property keys are compared by reference, so callers must pass these exact constants, not
		// equal strings.
		if(property == PROP_DISCHARGE_ROOM) {
			return getDischargeRoom();
		} else if(property == PROP_DISCHARGE_FLOOR) {
			return getDischargeFloor();
		} else if(property == PROP_OPEN_DELAY) {
			return getOpenDelay();
		} else if(property == PROP_CLOSE_DELAY) {
			return getCloseDelay();
		} else if(property == PROP_SERVABLE_FLOORS) {
			return getServableFloors();
		} else if(property == PROP_FLOOR_PRIORITY) {
			return getFloorPriority();
		} else if(property == PROP_LEVEL_DATA) {
			return getFloorLevelData();
		} else if(property == PROP_NOMINAL_LOAD) {
			return getNominalLoad();
		} else if(property == PROP_DOUBLE_DECK) {
			return isDoubleDeck();
		} else if(property == PROP_CALL_DISTANCE) {
			return getCallDistance();
		} else if(property == PROP_INIT_FLOOR) {
			return getInitFloor();
		} else if(property == PROP_TYPE) {
			return getType();
		} else if(property == PROP_TIMING_MODEL) {
			return getTimingModel();
		} else if(property == MerlinData.TAGS) {
			return getTags();
		} else {
			return super.getProperty(property);
		}
	}
	@SuppressWarnings("unchecked")
	public <T> void setProperty(final Object property, final T value) {
		if(property == PROP_DISCHARGE_ROOM) {
			setDischargeRoom((ElevatorRoom) value);
		} else if(property == PROP_DISCHARGE_FLOOR) {
			setDischargeFloor((Floor) value);
		} else if(property == PROP_OPEN_DELAY) {
			setDoorDelays((UnitDouble) value, d_closeDelay);
		} else if(property == PROP_CLOSE_DELAY) {
			setDoorDelays(d_openDelay, (UnitDouble) value);
		} else if(property == PROP_FLOOR_PRIORITY) {
			setFloorPriority((List<Floor>) value);
		} else if(property == PROP_LEVEL_DATA) {
			setLevelData((Map<Floor, LevelData>) value);
		} else if(property == PROP_NOMINAL_LOAD) {
			setNominalLoad((UnitDouble) value);
		} else if(property == PROP_DOUBLE_DECK) {
			setDoubleDeck(((Boolean) value));
		} else if(property == PROP_CALL_DISTANCE) {
			setCallDistance((UnitDouble) value);
		} else if(property == PROP_INIT_FLOOR) {
			setInitFloor((Floor) value);
		} else if(property == PROP_TYPE) {
			setType((ElevatorType) value);
		} else if(property == PROP_TIMING_MODEL) {
			setTimingModel((IElevatorTimingModel) value);
		} else if(property == MerlinData.TAGS) {
			setTags((Set<Tag>) value);
		} else {
			super.setProperty(property, value);
		}
	}
	public IGeomNode getGeom() {
		List<IFace> faces = new ArrayList<>();
		// Sort the rooms by their elevation.
		List<ElevatorRoom> rooms = new ArrayList<>(getMembers(ElevatorRoom.class));
		// Rooms are ordered by the bottom of their bounds so each wall segment spans from one
		// level to the next one up.
		Collections.sort(rooms, new Comparator<ElevatorRoom>() {
			public int compare(final ElevatorRoom o1, final ElevatorRoom o2) {
				return Double.compare(o1.getBounds().getMinZ(), o2.getBounds().getMinZ());
			}
		});
		// Complete the lateral walls for i < last.
		for(int m=0; m<rooms.size()-1; m++) {
			ElevatorRoom er1 = rooms.get(m), er2 = rooms.get(m + 1);
			Vector3d travelDir = Util3D.vector(er1.getBounds().getMin(),
					er2.getBounds().getMin());
			getWalls(er1, travelDir, faces);
		}
		// Extrude the walls of the last ElevatorRoom upward.
		if(getDomain() != null && !rooms.isEmpty()) {
			Floor lastFloor = ElevatorUtil.getFloor((MerlinData) getDomain(), rooms.get(rooms.size() - 1));
			if(lastFloor != null) {
				ElevatorRoom er = rooms.get(rooms.size() - 1);
				// Extrude up to the next floor, if there is one.
				List<Floor> floors = new ArrayList<>(((MerlinData) getDomain()).floors.getMembers(Floor.class));
				// The step to the next floor assumes the domain's floor members are in ascending
				// order; indexOf gives -1 if the floor is missing, and then floor 0 is used.
				int fix = floors.indexOf(lastFloor);
				UnitDouble floorHeight;
				if(fix < floors.size() - 1) {
					Floor nextFloor = floors.get(fix + 1);
					floorHeight = nextFloor.getWorkingZ().sub(lastFloor.getWorkingZ());
				} else {
					// Above the top floor the height comes from the floor sort options.
					floorHeight = ((MerlinData) getDomain()).floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
				}
				Vector3d extrudeDir = new Vector3d(0, 0, floorHeight.getValue(Geometry.LENGTH_UNIT));
				getWalls(er, extrudeDir, faces);
			}
		}
		IGeom geom = new GeomGroup(faces);
		return GeomNodeUtil.newNode(geom);
	}
	// Constructs the walls from the edges defining the room and the direction that they will be extruded.
	private static void getWalls(final ElevatorRoom room, final Vector3d extrudeVec, final List<IFace> walls) {
		for(Edge edge : room.getModel().getEdges()) {
			// Only edges in group 1 produce walls; other edges of the room model are ignored.
			if(!edge.partOfGroup(1)) {
				continue;
			}
			Point3d p1 = edge.curve.get(0.0), p2 = edge.curve.get(1.0),
					p3 = Util3D.add(p2, extrudeVec), p4 = Util3D.add(p1, extrudeVec);
			walls.add(new Quad(p1, p2, p3, p4));
		}
	}
	public void setGeom(final IGeomNode geom) {}
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		IGeomNode geom = getGeom();
		IPrimProps fprops = new IPrimProps.Face(new Color(.7f, .5f, .5f, .1f), null, 0);
		return new DisplayGeom(geom, fprops);
	}
	public void pickBox(final IBoxCollector result, IIsectFilter filter, final ConvexHull box, final IDisplayProps dprops) {}
	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Point3d rayBegin, final Vector3d rayDirN,
			final double maxDist, final ITest<AABox> tester, final IDisplayProps dprops) {}

	/**
	 * TRUE if ANY Door is TRUE.
	 */
	public boolean isEnabled() {
		Collection<ElevatorDoor> elDoors = getDeepMembers(ElevatorDoor.class);
		// False when there are no doors at all.
		return elDoors.stream().anyMatch(ElevatorDoor::isEnabled);
	}

	// Determines if two floors can be compared in the same domain.
	private boolean canCompareFloors(final ElevatorRoom room1, final ElevatorRoom room2) {
		// Floor-derived properties need both rooms to belong to a domain; a null room gives false.
		return room1 != null && room2 != null && room1.getDomain() != null && room2.getDomain() != null;
	}
	
	/**
	 * Excludes floor/room report details.
	 */
	private int surrogateHashCode() { 
		int hash = 7;
		Set<Object> props = new LinkedHashSet<>(getPropTypes(1));
		// The floor-derived properties are always removed here, so the hash stays consistent with
		// surrogateEquals whether or not floors are compared.
		props.removeAll(Arrays.asList(
				PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA));
		for(Object prop : props) {
			hash = 31 * hash + theUtil.hashCode(getProperty(prop));
		}
		return hash;
	}

	/**
	 * Comparison to another elevator not using floor/room report details.
	 */
	@Override
	public boolean surrogateEquals(final Object comparable) {
		if(comparable == this) {
			return true;
		} else if(comparable == null || getClass() != comparable.getClass()) {
			return false;
		}
		Elevator comparableElevator = (Elevator) comparable;
		
		// The local properties to compare.
		Set<Object> props = new LinkedHashSet<>(getPropTypes(1));
		
		// Floor-based properties are compared only when both discharge rooms belong to a domain;
		// otherwise they are left out of the comparison.
		if(!canCompareFloors(d_dischargeRoom, comparableElevator.getDischargeRoom())) {
			props.removeAll(Arrays.asList(
					PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA));
		}
		
		// Statements ensure identical values of these properties. 
		for(Object prop : props) {
			if(!theUtil.equal(getProperty(prop), comparableElevator.getProperty(prop))) {
				return false;
			}
		}

		// If we make it here, then no rules were found for inequality.
		return true;
	}

	/**
	 * Returns the signed (currently geometric) distance between the {@code from} and {@code to} Floors,
	 * based on the distance between their corresponding ElevatorRooms.
	 */
	public double getDist(final Map<Floor, ElevatorRoom> floorMap, final Floor from, final Floor to) {
		if(from == to) {
			return 0;
		}
		ElevatorRoom fromRoom = floorMap.get(from);
		if(fromRoom == null) {
			// NaN marks a floor that this elevator does not serve.
			return Double.NaN;
		}
		ElevatorRoom toRoom = floorMap.get(to);
		if(toRoom == null) {
			return Double.NaN;
		}
		return getDist(fromRoom, toRoom);
	}

	/**
	 * Returns the signed (currently geometric) distance between the {@code from} and {@code to} ElevatorRooms,
	 * positive when {@code to} lies higher.
	 */
	public double getDist(final ElevatorRoom from, final ElevatorRoom to) {
		if(from == to) {
			return 0;
		}
		Point3d fromPt = from.getBounds().getMin();
		Point3d toPt = to.getBounds().getMin();
		// The straight-line distance between minimum corners takes the sign of the height change:
		// rooms 3 up and 4 across give +5, and the reverse gives -5. Rooms at the same height give
		// zero.
		return fromPt.distance(toPt) * Math.signum(toPt.z - fromPt.z);
	}

	@Override
	public boolean canAddGroup() {
		// Grouping is disabled so the elevator keeps only rooms as its direct members.
		return false;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}
}
