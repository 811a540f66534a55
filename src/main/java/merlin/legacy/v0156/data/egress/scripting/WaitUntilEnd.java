/*
 * Resolves a deserialized wait-until-end step, which has no fields of its own, into a new
 * merlin.data.egress.scripting.WaitUntilEnd. Only the results id is carried over.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;

public class WaitUntilEnd extends AMerlinObj {

    private static final long serialVersionUID = 1L;

    private Object readResolve() throws ObjectStreamException {
        merlin.data.egress.scripting.WaitUntilEnd result = new merlin.data.egress.scripting.WaitUntilEnd();
        result.setResultsId(getResultsId());
        return result;
    }
}
