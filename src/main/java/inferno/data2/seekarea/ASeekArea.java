package inferno.data2.seekarea;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Base of the seek areas: holds the option bits that make an area urgent and make detached
 * assistants fill the room.
 */
public abstract class ASeekArea implements ISeekArea, Serializable {
	private static final long serialVersionUID = 1L;

	/** Reaching the area is urgent. */
	public static final int OPT_URGENT = 1;
	/** When assistants detach in this area, the occupants fill its room. */
	public static final int OPT_FILL_ROOM_ON_DETACH = 2;

	/**
	 * A bit set of the OPT_ values; 3 means urgent and filling the room.
	 */
	protected final int options;

	protected ASeekArea(int options) {
		this.options = options;
	}

	public int getOptions() {
		return options;
	}

	/** Equal class and options; subclasses compare their contents as well. */
	@Override
	public boolean isEqual(ISeekArea obj) {
		// Classes must match exactly, not by instanceof: a subclass never equals its base or a
		// sibling, and the cast cannot fail.
		return obj != null && obj.getClass() == getClass() && ((ASeekArea) obj).options == options;
	}

	@Override
	public boolean isUrgent(KB kb, OccAgent occ) {
		// kb and occ are unused here, so the answer depends on the option bits alone.
		return (options & OPT_URGENT) != 0;
	}

	@Override
	public boolean shouldFillRoomOnDetach(KB kb, OccAgent occ) {
		return (options & OPT_FILL_ROOM_ON_DETACH) != 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[options=" + options + "]";
	}
}
