package merlin.legacy.v0009;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/** Older form of an occupant location (before version 0.09); it is not carried into current models. */
public class OccLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Runs once the object is read. Throwing here stops the whole model load with this message.
	 */
	private Object readResolve() throws ObjectStreamException {
		throw new InvalidObjectException("Models saved before version 0.09 can no longer be read (OccLocation).");
	}
}
