/*
 * Declares what a connector offers: the occupiable components it joins, whether it is an exit, its
 * width, flow rate, wait time, extra geometry and shared edges, plus string property keys for flow
 * rate, travel direction, state and wait time.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Egress component that connects occupiable components to each other.
 */
public interface IEgressConnector extends IEgressComp, Serializable {

    static final long serialVersionUID = 4477101711640351489L;

    // Connector Properties MUST be unique
    public static final Object FLOWRATE = begin$FLOWRATE();
    /**
     * Each key is the string its private static helper returns; TRAVEL_DIR's text is
     * IEgressConnector.ONEWAY_DIR.
     */
    public static final Object TRAVEL_DIR = begin$TRAVEL_DIR();
    public static final Object STATE = begin$STATE();
    public static final Object WAIT_TIME = begin$WAIT_TIME();

    private static Object begin$FLOWRATE() {
        return "IEgressConnector.FLOWRATE";
    }

    private static Object begin$TRAVEL_DIR() {
        return "IEgressConnector.ONEWAY_DIR";
    }

    private static Object begin$STATE() {
        return "IEgressConnector.STATE";
    }

    private static Object begin$WAIT_TIME() {
        return "IEgressConnector.WAIT_TIME";
    }

    public IEgressOccupiable[] getConnectedComps();

    public boolean isExit();
    public UnitDouble getUDWidth();

    public EgressRoom getExtraGeom(final IEgressOccupiable from);

    public IEgressFlowrate getFlowrate();

    public void setFlowrate(final IEgressFlowrate flowrate);

    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable from);

    public IDistributedVal<UnitDouble> getWaitTime();
}
