package merlin.legacy.v0121.data.egress.geom;

import java.io.ObjectStreamException;

import thunderheadeng.units.UnitDouble;

/**
 * Legacy serialized form of a stair (a corridor with a tread rise and run); readResolve replaces
 * it with the current stair.
 */
public class EgressStair extends EgressCorridor {
	static final long serialVersionUID = 1;

	public UnitDouble d_rise;
	public UnitDouble d_run;

	private Object readResolve() throws ObjectStreamException {
		// The current stair takes each door's connection and attached edge, plus rise and run.
		// convertParams then copies the remaining parameters.
		final merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(),
				d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge, d_rise, d_run,
				getBoundary());
		convertParams(stair);
		return stair;
	}
}
