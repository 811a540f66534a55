package merlin.data;

/**
 * Hands out names for new objects one after another.
 */
public interface INameGenerator {

	/** The name the next object gets; does not advance. */
	String getCurrentName();

	/** Returns the current name and advances to the next one. */
	String nextName();

	/** Starts over from the first name. */
	void reset();
}
