package merlin.io.inferno;

/**
 * What a piece of model geometry becomes in the simulator's navigation mesh. Where pieces of
 * several types share an edge or a surface, the one with the lowest priority value decides.
 */
public enum InfernoType {
	/** A door to the outside. */
	EXIT_DOOR(false, true, 0),
	/** A door between two spaces. */
	INTERNAL_DOOR(false, true, 1),
	/** Floor cut out by an obstacle that may be removed during the simulation. */
	REMOVABLE(true, false, 2),
	/** Walkable stair surface. */
	STAIR(true, false, 3),
	/** Wall: the edge of the walkable area. */
	BOUNDARY(false, false, 4),
	/** Walkable floor. */
	OPEN(true, false, 5),
	/** An edge that narrows the mesh without being a wall. */
	CONSTRICTION(false, false, 6);

	/** True for surfaces (faces); false for edges. */
	public final boolean face;
	/** True for door edges. */
	public final boolean door;
	/** Lower values win where pieces overlap. */
	public final int priority;

	/**
	 * Priorities run 0 to 6 in declaration order, so the first declared type wins overlaps. Door
	 * types are always edges, never faces.
	 */
	private InfernoType(boolean face, boolean door, int priority) {
		this.face = face;
		this.door = door;
		this.priority = priority;
	}
}
