package merlin.legacy.v0029.data.egress.geom;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/** Older form of an obstacle (before version 0.30); it is not carried into current models. */
public class EgressBlockage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Runs once the obstacle is read. Throwing here stops the whole model load with this message.
	 */
	private Object readResolve() throws ObjectStreamException {
		throw new InvalidObjectException("Obstacles of models saved before version 0.30 can no longer be read.");
	}
}
