package inferno.data2.ai;

import inferno.data2.PredefTag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Immediate goal that takes the occupant out of the simulation where it stands: it is tagged
 * as removed and finishes without exiting through a door.
 */
public class RemoveSelfGoal implements IIdleGoal, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The only instance: the constructor is private and readResolve returns it after
	 * deserialization.
	 */
	public static final RemoveSelfGoal INSTANCE = new RemoveSelfGoal();

	private RemoveSelfGoal() {}

	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent)
	{
		return new Instance();
	}

	public static class Instance implements IImmediateGoalInstance
	{
		private static final long serialVersionUID = 1L;

		@Override
		public IIdleGoal getGoal()
		{
			return INSTANCE;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ)
		{
			// The tag and the removal flag are set before finishNoExit runs, so both are in place
			// when it does.
			kb.tag(PredefTag.REMOVED, occ);
			occ.getOcc().removeWhenFinished = true;
			occ.finishNoExit(kb);
			return null;
		}
	}
}
