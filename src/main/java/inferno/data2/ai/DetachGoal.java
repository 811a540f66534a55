package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * Immediate goal of an assisted occupant: it stops being a client of the given assistance
 * teams (of all teams for {@link #DETACH_ALL}), so their assistants detach from it.
 */
public class DetachGoal implements IIdleGoal, Serializable
{
	private static final long serialVersionUID = 1L;

	/** Detaches from every team. */
	public static final DetachGoal DETACH_ALL = new DetachGoal(null);

	/** The teams to leave, or null for all teams. */
	public final Collection<AssistedEvacTeam> teams;

	public DetachGoal(Collection<AssistedEvacTeam> teams)
	{
		this.teams = teams;
	}

	/**
	 * A deserialized goal with null teams becomes the shared DETACH_ALL, so identity checks
	 * against it still hold.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return teams == null ? DETACH_ALL : this;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent)
	{
		return new Instance(this);
	}

	@Override
	public int hashCode()
	{
		// Teams are hashed as a set, so order does not matter, matching equals.
		return 0x2d7c1 ^ Objects.hashCode(teams == null ? null : GoalUtil.setHashCode(teams));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof DetachGoal)) return false;
		DetachGoal dg = (DetachGoal) obj;
		// Null means all teams and equals only another null; an empty collection is not all teams.
		if (teams == null || dg.teams == null) return teams == dg.teams;
		return GoalUtil.setsEqual(teams, dg.teams);
	}

	public static class Instance implements IImmediateGoalInstance
	{
		private static final long serialVersionUID = 1L;

		private final DetachGoal d_goal;

		public Instance(DetachGoal goal)
		{
			d_goal = goal;
		}

		@Override
		public IIdleGoal getGoal()
		{
			return d_goal;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ)
		{
			// With null teams the occupant leaves every team the KB holds.
			Collection<AssistedEvacTeam> teams = d_goal.teams != null ? d_goal.teams : kb.getAssistedEvacTeams();
			if (teams != null)
				for (AssistedEvacTeam team : teams)
					team.removeClient(occ);
			return null;
		}
	}
}
