package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/** Where an action sends occupants, for the reachability checks before a simulation. */
public interface IDestination {

	/** Why the destination cannot be reached from <code>source</code>, or null when it can. */
	IUnreachable getUnreachable(IEgressComp source);

	/** The components occupants leave through when they reach the destination. */
	Collection<? extends IEgressComp> getExitComponents() throws Exception;
}
