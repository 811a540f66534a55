package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;
import java.util.ArrayList;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.egress.agents.OccTargetComp;

/** Older form of a group of occupant targets (before version 0.148). */
public class OccLocObjComp extends Composite<ICompElement> {
	static final long serialVersionUID = 1L;

	public OccLocObjComp() {
		// Deserialization does not call this constructor; the name comes from the stream.
		super("");
	}

	private Object readResolve() throws ObjectStreamException {
		OccTargetComp comp = new OccTargetComp(getName());
		// The members are handed over as a fresh list, not as this composite's own member
		// collection.
		comp.addAll(new ArrayList<>(getMembers()));
		// The results id is carried over so the group stays matched to output written for it.
		comp.setResultsId(getResultsId());
		return comp;
	}
}
