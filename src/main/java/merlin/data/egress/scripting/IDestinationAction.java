package merlin.data.egress.scripting;

/** An action that sends occupants somewhere. */
public interface IDestinationAction extends IBehaviorAction {

	/**
	 * The place the action sends occupants, which the reachability checks use.
	 */
	IDestination getDestination();
}
