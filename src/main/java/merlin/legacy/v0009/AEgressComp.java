package merlin.legacy.v0009;

import java.io.InvalidObjectException;
import java.io.Serializable;

import merlin.data.egress.geom.IEgressComp;

/**
 * Older form of model components (before version 0.09). Its data is not carried into current
 * models: converting it reports that such models can no longer be read.
 */
public abstract class AEgressComp implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The current component this older one becomes. */
	public IEgressComp fromLegacy() throws InvalidObjectException {
		// Always throws. None of the shown subclasses overrides this, so any older component stops
		// the load with its class name in the message.
		throw new InvalidObjectException("Models saved before version 0.09 can no longer be read ("
				+ getClass().getSimpleName() + ").");
	}
}
