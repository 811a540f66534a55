/*
 * Deserializes an elevator room stored in this package's form, then uses readResolve to return a
 * merlin.data.egress.elevators.ElevatorRoom. That new room is built from the name, geometry and
 * door list, and EgressRoom.initData copies the shared room settings onto it. The superclass's
 * readObject reads and defaults the inherited fields before this class's readObject runs, so all
 * fields are set by the time readResolve is called. The interface overrides return null or false,
 * or do nothing.
 */
package merlin.legacy.v0151.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.legacy.v0151.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

public class ElevatorRoom extends EgressRoom implements IEgressOccupiable {

	@SuppressWarnings("hiding")
	static final long serialVersionUID = 723492347132409L;

	private List<ElevatorDoor> d_doors;

	/**
	 * A stream without a door list leaves d_doors null, so an empty list is put in its place and
	 * the constructor in readResolve gets a list.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if(d_doors == null) {
			d_doors = Collections.emptyList();
		}
	}

	/**
	 * Declared here because a private readResolve in EgressRoom is not invoked for subclasses.
	 * Unlike that one, it passes the geometry as read, strips no blockage groups and registers
	 * nothing with the reading stream.
	 */
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.elevators.ElevatorRoom eroom = new merlin.data.egress.elevators.ElevatorRoom(getName(),d_geometry,d_doors);
		initData(eroom);
		return eroom;
	}

	@Override
	public UnitDouble getArea() {
		return null;
	}

	@Override
	public Occupancy getOccupancy() {
		return null;
	}

	@Override
	public boolean isWalkable(Point3d p) {
		return false;
	}

	@Override
	public boolean getOccupantsAllowed() {
		return false;
	}

	@Override
	public Set<EgressAgent> getOccupants() {
		return null;
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return null;
	}

	@Override
	public IOccCount getCapacity() {
		return null;
	}

	@Override
	public void setCapacity(IOccCount capacity) {
	}

	@Override
	public boolean getCapacityEnabled() {
		return false;
	}

	@Override
	public void setCapacityEnabled(boolean capacityEnabled) {
	}

	@Override
	public Model getModel() {
		return null;
	}

	@Override
	public boolean isModelCached() {
		return false;
	}

	@Override
	public Set<String> getOccTags() {
		return null;
	}

	@Override
	public void setOccTags(Set<String> tags) {
	}
}
