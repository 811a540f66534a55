package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IRestorable;

import thunderheadeng.util.ISurrogate;

/** One step of a behavior: an action occupants perform in order. */
public interface IBehaviorAction extends ICompElement, IRestorable, ISurrogate {

	/** True when no action may follow this one in a behavior. */
	boolean mustBeLast();

	/** True when the occupant's behavior ends with this action (it leaves the simulation). */
	boolean isTerminal();

	/** True when the action completes at once, without the occupant moving or waiting. */
	boolean isImmediate();

	/**
	 * Redeclared so an action can be copied through this interface, since Object's clone is
	 * protected.
	 */
	@Override
	Object clone();
}
