package merlin.data;

import merlin.Intl;

/** What a piece of imported geometry stands for when a model is built from it. */
public enum ImportType {
	IGNORED(Intl.intl("Ignored"), Intl.intl("Not used to build the model")),
	OBSTRUCTION(Intl.intl("Obstruction"), Intl.intl("Blocks movement")),
	BUILDING(Intl.intl("Building"), Intl.intl("The outline of a building")),
	FLOOR(Intl.intl("Floor"), Intl.intl("A walkable floor surface")),
	ROOM(Intl.intl("Room"), Intl.intl("A walkable space")),
	DOOR(Intl.intl("Door"), Intl.intl("A door between spaces")),
	STAIR(Intl.intl("Stair"), Intl.intl("A stair")),
	RAMP(Intl.intl("Ramp"), Intl.intl("A ramp")),
	ESCALATOR(Intl.intl("Escalator"), Intl.intl("An escalator")),
	MOVING_WALKWAY(Intl.intl("Moving Walkway"), Intl.intl("A moving walkway"));

	/**
	 * Localized display name. Enum.name() still returns the constant's identifier.
	 */
	public final String name;
	public final String desc;

	private ImportType(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	@Override
	public String toString() {
		return name;
	}
}
