package merlin.data.egress.scripting;

import merlin.Intl;

/**
 * Behavior action that takes the occupant out of the simulation. It must be the last action.
 */
public class RemoveOcc extends ATerminalAction
{
	private static final long serialVersionUID = 1L;

	@Override
	public RemoveOcc clone()
	{
		return (RemoveOcc) super.clone();
	}

	@Override
	public String getName()
	{
		// The name is fixed and translated. The base class ignores setName.
		return Intl.intl("Remove occupant");
	}
}
