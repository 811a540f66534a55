package merlin.io.inferno;

/** What a piece of model geometry becomes in the simulator's navigation mesh. */
public enum InfernoType {
	/** Walkable floor. */
	OPEN(true, false),
	/** Walkable stair surface. */
	STAIR(true, false),
	/** Floor cut out by an obstacle that may be removed during the simulation. */
	REMOVABLE(true, false),
	/** Wall: the edge of the walkable area. */
	BOUNDARY(false, false),
	/** A door between two spaces. */
	INTERNAL_DOOR(false, true),
	/** A door to the outside. */
	EXIT_DOOR(false, true),
	/** An edge that narrows the mesh without being a wall. */
	CONSTRICTION(false, false);

	/** True for surfaces (faces); false for edges. */
	public final boolean face;
	/** True for door edges. */
	public final boolean door;

	private InfernoType(boolean face, boolean door) {
		this.face = face;
		this.door = door;
	}
}
