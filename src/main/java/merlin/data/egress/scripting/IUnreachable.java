package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/** A destination that cannot be reached; tells the problem for an object that starts somewhere. */
public interface IUnreachable {

	/**
	 * The problem to report for source, which starts where the destination cannot be reached.
	 */
	SimError getError(IMerlinObj source);
}
