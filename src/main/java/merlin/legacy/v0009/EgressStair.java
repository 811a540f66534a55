package merlin.legacy.v0009;

/** Older form of a stair (before version 0.09). */
public class EgressStair extends AEgressComp {
	/**
	 * Kept only so older streams can resolve the class. The id must stay 1 to match them.
	 */
	private static final long serialVersionUID = 1L;
}
