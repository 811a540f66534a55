package merlin.data.egress.scripting;

import merlin.Intl;

/**
 * Behavior action that returns the occupant to the behavior it followed before this one was given to it. It must be the last action.
 */
public class ResumePrior extends ATerminalAction
{
	private static final long serialVersionUID = 1L;

	@Override
	public ResumePrior clone()
	{
		// Covariant clone, so callers get a ResumePrior without a cast. There are no fields to
		// copy.
		return (ResumePrior) super.clone();
	}

	@Override
	public String getName()
	{
		return Intl.intl("Resume prior");
	}
}
