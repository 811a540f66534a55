package merlin.data.egress.elevators;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

/**
 * A door connecting an {@link ElevatorRoom} to another {@link EgressRoom}
 * on a particular floor of the building.
 */
public class ElevatorDoor extends EgressDoor implements IElevatorComp {
	static final long serialVersionUID = 234111234908734L;
	/**
	 * The base property types plus the enabled flag.
	 */
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressDoor.PROP_TYPES, MerlinData.ENABLED);

	/** is this object enabled and visible? */
	private boolean d_enabled = true;

	/** the room this door was disconnected from */
	@SkipDep
	private EgressRoom d_disconnectedRoom;

	/**
	 * Creates a new {@link ElevatorDoor} from an existing {@link EgressDoor}.
	 * @param door the template door providing all data for the new elevator door
	 */
	public ElevatorDoor(EgressDoor door) {
	    // Copies everything from the template except the exit flag, which is always false here.
	    this(door.getName(), false, door.getRoom1(), door.getRoom2(),
	            door.getEdge1(), door.getEdge2(), door.getBoundary());
	}

	/**
	 * Makes a new {@link ElevatorDoor}.  This is the same as {@link EgressDoor}.
	 * @param name the name of the door
	 * @param forceAsExit true to force this as an exit
	 * @param comp1 the first {@link IEgressOccupiable}
	 * @param comp2 the second {@link IEgressOccupiable}
	 * @param attachedEdge1 the {@link LineSeg3D} connecting this door to the first room
	 * @param attachedEdge2 the {@link LineSeg3D} connecting this door to the second room
	 * @param boundary the boundary vertices of the door
	 */
	public ElevatorDoor(String name, boolean forceAsExit, IEgressOccupiable comp1,
	        IEgressOccupiable comp2, LineSeg3D attachedEdge1,
	        LineSeg3D attachedEdge2, Point3d[] boundary) {
		super(name, forceAsExit, comp1, comp2, attachedEdge1, attachedEdge2, boundary);
	}

	/**
	 * Also restores the enabled state and the disconnected room.
	 */
	@Override
	public void restoreFrom(Object obj) {
		// Anything other than an ElevatorDoor is ignored without error.
		if (!(obj instanceof ElevatorDoor))
			return;
		ElevatorDoor door = (ElevatorDoor) obj;

		// The base state and the two elevator fields are restored under one paused update so
		// listeners never see them mixed.
		pauseUpdates();
		super.restoreFrom(obj);
		d_enabled = door.isEnabled();
		d_disconnectedRoom = door.getDisconnectedRoom();
		resumeUpdates();
	}

	/**
	 * A disabled door only has open spots for elevator rooms.
	 */
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// An enabled door defers to the base check for every type; a disabled door still counts as
		// open for elevator rooms.
		if(!ElevatorRoom.class.isAssignableFrom(type) && !isEnabled())
			return false;
		return super.hasOpenSpots(type);
	}

	@Override
	public void connectTo(IEgressObj obj) {
		// only allow elevator rooms to connect with disabled doors
		if(!(obj instanceof ElevatorRoom) && !isEnabled())
			return;
		super.connectTo(obj);
	}

	@Override
	/**
	 * Unless both rooms are elevator rooms, never disconnects from an elevator room
	 * and remembers any other room it is disconnected from.
	 */
    public void disconnectFrom(IEgressObj obj) {
        // Only when both rooms are elevator rooms may this door drop an elevator room; otherwise
        // the elevator link is kept and the other room is remembered.
        if(!(getRoom1() instanceof ElevatorRoom) || !(getRoom2() instanceof ElevatorRoom)) {
            if(obj instanceof ElevatorRoom)
                return;
            if(obj instanceof EgressRoom)
                d_disconnectedRoom = (EgressRoom)obj;
        }
        super.disconnectFrom(obj);
    }

	@Override
	public void setWidth(double width) {
		// the width of elevator doors can't be adjusted
	}

	@Override
	/** Returns true only if this object is enabled */
	public boolean isVisible() {
		// A disabled door is hidden even when the base class would show it.
		return d_enabled && super.isVisible();
	}

	@Override
	/** Returns true only if this Elevator Door is enabled */
	public boolean isEnabled() {
		return d_enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			// Enabling changes visibility and topology, so all of these properties are reported in
			// one event, and only on a real change.
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
		}
	}

	@Override
	public boolean getModificationsAllowed() {
		return false;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object prop) {
		if (prop == MerlinData.ENABLED)
			return isEnabled();
		return super.getProperty(prop);
	}

	@Override
	public void setProperty(Object property, Object value) {
		// The value must be a Boolean; a null would fail on unboxing.
		if (property == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else
			super.setProperty(property, value);
	}

    public EgressRoom getDisconnectedRoom() {
        return d_disconnectedRoom;
    }
}
