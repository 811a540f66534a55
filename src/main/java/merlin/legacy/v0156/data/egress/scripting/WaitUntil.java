/*
 * Resolves a deserialized wait-until step into merlin.data.egress.scripting.WaitUntil, keeping its
 * IWaitUntilSrc, name and results id.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.IWaitUntilSrc;

public class WaitUntil extends NamedMerlinObj {

	@SuppressWarnings("hiding")
	static final long serialVersionUID = 1L;

	private IWaitUntilSrc d_waitUntilSrc;

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.scripting.WaitUntil result = new merlin.data.egress.scripting.WaitUntil(d_waitUntilSrc);
		result.setName(getName());
		result.setResultsId(getResultsId());
		return result;
	}
}
