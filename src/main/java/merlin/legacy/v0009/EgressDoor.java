package merlin.legacy.v0009;

/** Older form of a door (before version 0.09). */
public class EgressDoor extends AEgressComp {
	/**
	 * Kept only so older streams can resolve the class. Changing the id makes reading them fail
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
}
