/*
 * Reads a wait step whose time may be stored as a plain UnitDouble. It resolves into
 * merlin.data.egress.scripting.Wait with a distributed time value and the same results id.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class Wait extends AMerlinObj {

	@SuppressWarnings("hiding")
	static final long serialVersionUID = -7002352485265400649L;

	/**
	 * Holds a UnitDouble as read, which readObject wraps in a ConstantCurve. Any value that is not
	 * an IDistributedVal after that makes the cast in readResolve throw ClassCastException.
	 */
	private Object d_time;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	if(d_time instanceof UnitDouble) {
    		UnitDouble ud = (UnitDouble)d_time;
    		d_time = new ConstantCurve(ud);
    	}
    }

    private Object readResolve() throws ObjectStreamException {
        merlin.data.egress.scripting.Wait result = new merlin.data.egress.scripting.Wait((IDistributedVal)d_time);
        result.setResultsId(getResultsId());
        return result;
    }
}
