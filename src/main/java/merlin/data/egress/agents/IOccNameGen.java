package merlin.data.egress.agents;

/** Hands out names for new occupants one after another. */
public interface IOccNameGen {

	/**
	 * The next occupant name.
	 * @param peek true to only look at the name; false to take it (the next call gives a new one)
	 */
	String nextName(boolean peek);

	/** Starts over from the first name. */
	void reset();
}
