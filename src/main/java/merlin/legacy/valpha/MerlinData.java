package merlin.legacy.valpha;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/** The model of the alpha versions; such models can no longer be read. */
public class MerlinData implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException {
		// Throwing here makes the whole readObject call fail, so a model that holds an
		// alpha-version root cannot be opened partly.
		throw new InvalidObjectException("Models of the alpha versions can no longer be read.");
	}
}
