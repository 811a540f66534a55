package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Global;
import thunderheadeng.util.Sets;

/**
 * A room of an {@link Elevator} on one floor level, connected to the
 * {@link ElevatorDoor}s on that level.
 */
public class ElevatorRoom extends EgressRoom implements IElevatorComp {
	static final long serialVersionUID = 723492347132409L;

	/** the property types of {@link EgressRoom} without the enabled property */
	public static final Set<Object> PROP_TYPES = initPropTypes();

	/**
	 * The elevator doors that this ElevatorRoom connects to.
	 */
	@SkipDep
	private List<ElevatorDoor> d_doors;

	/**
	 * Makes a new {@link ElevatorRoom} from a given {@link EgressRoom}.
	 * @param room the {@link EgressRoom} whose data to fork
	 * @param connectedDoors the {@link ElevatorDoor}s that this connects to
	 */
	public ElevatorRoom(EgressRoom room, Collection<ElevatorDoor> connectedDoors) {
		this(room.getName(), room.getModel(), connectedDoors);
	}

	/**
	 * Makes a new {@link ElevatorRoom}.  Makes one with a {@link Model} representing
	 * the new geometry and a given name.
	 * @param name the name
	 * @param geometry the {@link Model} representing the room
	 * @param connectedDoors the {@link ElevatorDoor}s that this connects to
	 */
	public ElevatorRoom(String name, Model geometry, Collection<ElevatorDoor> connectedDoors) {
		super(name, geometry);
		// A copy is kept so later changes to the caller's collection don't alter this room's
		// doors.
		d_doors = new ArrayList<>(connectedDoors);
        for(ElevatorDoor door : connectedDoors)
            super.connectTo(door);
	}

	/**
	 * Builds the property types of {@link ElevatorRoom} by taking those of
	 * {@link EgressRoom} and removing the enabled property.
	 * @return the new property types
	 */
	private static Set<Object> initPropTypes() {
		Set<Object> props = Sets.appendLHS(EgressRoom.PROP_TYPES);
		props.remove(MerlinData.ENABLED);
		return props;
	}

	/**
	 * Reads the default serialized fields.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.readTopology(ois);
        // Only when no doors were read is the list rebuilt from the connected doors of
        // ElevatorDoor type.
        if(d_doors.isEmpty())
            d_doors = new ArrayList<>(MerlinUtil.filter(getDoors(), ElevatorDoor.class));
	}

	/**
	 * If no name is set, the name is built from the level of the floor this room
	 * is on in the {@link Elevator}.
	 */
	@Override
	public String getName() {
		String name = super.getName();
		if (name == null) {
			MerlinData md = (MerlinData) getDomain();
			if (md != null) {
			    // The floor is looked up from the data domain, so a room outside a domain or with
			    // no matching floor gets the disconnected label.
			    Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), this);
			    if(floor != null) {
			        // md is never null at this point, so the length unit always comes from the
			        // unit system.
			        Unit lu = md != null ? md.getUnitSystem().getLength() : SI.METER;
			        return String.format(Intl.intl("Level %s"),
			                Global.format(floor.getWorkingZ().convert(lu)));
			    }
			}
			return Intl.intl("<Disconnected Level>");
		}
		return name;
	}

	@Override
	public ElevatorRoom clone() {
		return clone(true, true, null);
	}

	/**
	 * On a deep clone, also clones the elevator doors and connects them to the clone;
	 * otherwise the clone shares the doors.
	 */
	@Override
	public ElevatorRoom clone(boolean deep, boolean cloneGeom, Map<IMerlinObj, IMerlinObj> cloneMap) {
		ElevatorRoom clone = (ElevatorRoom) super.clone(deep, cloneGeom, cloneMap);
		if (deep) {
			// Each door is cloned and mapped old to new, so callers using the clone map can
			// redirect references to the new doors.
			clone.d_doors = new ArrayList<>(d_doors.size());
            for (ElevatorDoor door : d_doors) {
                ElevatorDoor newDoor = (ElevatorDoor) door.clone();
                if(cloneMap != null)
                    cloneMap.put(door, newDoor);
                clone.d_doors.add(newDoor);
                clone.connectTo(newDoor);
            }
		}
		else {
		    // A shallow clone shares the door objects but owns its own list.
		    clone.d_doors = new ArrayList<>(d_doors);
		}
		return clone;
	}

	@Override
    public Object getRestoreObj() {
	    // The restore snapshot shares the doors and only copies the geometry.
	    return clone(false, true, null);
	}

	/**
	 * Like {@link EgressRoom#restoreFrom(Object)} but also restores the {@link ElevatorDoor}s too.
	 */
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ElevatorRoom))
			return;
		ElevatorRoom er = (ElevatorRoom) obj;

		// The old doors are detached before the base restore and the new ones attached after it,
		// so no stale door stays connected or a child.
		pauseUpdates();
		// disconnect old doors
		for(ElevatorDoor oldDoor : getElevatorDoors()) {
		    disconnectFrom(oldDoor);
		    removeChild(oldDoor);
		}
		
		super.restoreFrom(obj);

        for(ElevatorDoor door : er.getElevatorDoors()) {
            connectTo(door);
            addChild(door);
        }
		// The door list is copied, so this room and the restore source don't share one list.
		d_doors = new ArrayList<>(er.getElevatorDoors());
		resumeUpdates();
	}

	/**
	 * Gets the ElevatorDoors that this room connects to.
	 * @return the connecting Elevator Doors
	 */
	public Collection<ElevatorDoor> getElevatorDoors() {
		return Collections.unmodifiableCollection(d_doors);
	}

	/**
	 * Occupants are not allowed in {@link ElevatorRoom}s.
	 */
	@Override
	public boolean getOccupantsAllowed() {
		return false;
	}

	/**
	 * Modifications to {@link ElevatorRoom}s are not allowed.
	 */
	@Override
	public boolean getModificationsAllowed() {
		return false;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		// the elevator doors are provided as children of the floor levels
		return getElevatorDoors();
	}

	/**
     * Gets the property types of this room together with those of its doors.
     * @param options if bit 1 is set, only the room's own property types are returned
	 * @return the modified set of property types
	 */
	@Override
	public Set<Object> getPropTypes(int options) {
	    // Bit 1 means only this room's own properties; other bits go to the door composite.
	    if(MerlinUtil.test(options, 1))
	        return PROP_TYPES;
	    Set<Object> propTypes = Composite.getPropTypes(options, d_doors);
	    // The set from the doors is copied before the room's own types are added to it.
	    propTypes = new LinkedHashSet<>(propTypes);
	    propTypes.addAll(getPropTypes(1));
	    return propTypes;
	}

	@Override
    public Object getProperty(Object property) {
	    // Properties the room owns go to the room; any other property is read from or written to
	    // all of its doors.
	    Set<Object> localTypes = getPropTypes(1);
	    if(localTypes.contains(property))
	        return super.getProperty(property);
	    return Composite.getProperty(property, d_doors);
	}
	
	@Override
	public void setProperty(Object property, Object value) {
	    Set<Object> localTypes = getPropTypes(1);
	    if(localTypes.contains(property))
	        super.setProperty(property, value);
	    else
	        Composite.setProperty(property, value, d_doors);
	}
	
	/**
	 * Also appends all the floor level rooms of the parent {@link Elevator}.
	 */
	@Override
    public Collection<? extends IEgressObj> getConnections() {
	    List<IEgressObj> erTop = new ArrayList<>();
	    erTop.addAll(super.getConnections());
	    Elevator parentElevator = (Elevator)getParent();
	    if(parentElevator != null) {
            // Every level of the parent elevator is added, including this room itself, which links
            // all levels of one shaft.
            for(ElevatorRoom elevatorRoom : parentElevator.getFloorLevelMap().values()) {
                erTop.add(elevatorRoom);
            }
	    }
	    return erTop;
	}
}
