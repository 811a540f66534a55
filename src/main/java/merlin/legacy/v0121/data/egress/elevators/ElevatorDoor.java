package merlin.legacy.v0121.data.egress.elevators;

import java.io.ObjectStreamException;

import merlin.legacy.v0121.data.egress.geom.EgressDoor;

/** Legacy serialized form of an elevator door; readResolve replaces it with the current one. */
public class ElevatorDoor extends EgressDoor {
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException {
		// Builds the current door from the inherited connections, edges and boundary. The enabled
		// state is set last, after convertProps has copied the other properties.
		final merlin.data.egress.elevators.ElevatorDoor door = new merlin.data.egress.elevators.ElevatorDoor(
				getName(), d_forceAsExit, d_comp1, d_comp2, d_attachedEdge1, d_attachedEdge2, getBoundary());
		convertProps(door);
		door.setEnabled(isEnabled());
		return door;
	}
}
