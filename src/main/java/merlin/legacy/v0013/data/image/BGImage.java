package merlin.legacy.v0013.data.image;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/** Older form of an background image (before version 0.13); it is not carried into current models. */
public class BGImage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Runs once the image is read. Throwing here stops the whole model load with this message.
	 */
	private Object readResolve() throws ObjectStreamException {
		throw new InvalidObjectException("Models saved before version 0.13 can no longer be read (BGImage).");
	}
}
