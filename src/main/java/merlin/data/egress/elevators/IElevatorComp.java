package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/** A room or door that is part of an elevator; it is made and removed with its elevator. */
public interface IElevatorComp extends IEgressComp {
}
