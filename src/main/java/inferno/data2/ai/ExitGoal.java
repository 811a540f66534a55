package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.data2.WingedEdge;
import inferno.data2.seekarea.EdgeSeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Goal of leaving the model through one of the given exit doors, or through any exit when the
 * exits are null.
 */
public class ExitGoal implements ISeekGoal, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The exit doors to use, or null for any exit of the model. */
	public final Collection<ANode> exits;

	public ExitGoal(Collection<ANode> exits)
	{
		// Null entries are caught only when assertions are enabled.
		assert exits == null || !exits.contains(null) : "Exit goal list contains null.";
		this.exits = exits;
	}

	/** The exit doors this goal may use. */
	public List<ANode> getExits(KB kb)
	{
		// Returns a copy, so callers may change the list without changing the goal.
		if (exits != null) return new ArrayList<>(exits);
		List<ANode> result = new ArrayList<>();
		// With null exits the list is rebuilt from the KB on every call.
		for (ANode door : kb.getDoorNodes())
			if (door.isExitDoor()) result.add(door);
		return result;
	}

	@Override
	public int hashCode()
	{
		// Hashed as a set, so order does not matter; "any exit" hashes to the base value alone.
		return 0x4e71 + (exits == null ? 0 : GoalUtil.setHashCode(exits));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof ExitGoal)) return false;
		ExitGoal eg = (ExitGoal) obj;
		// Null (any exit) equals only null, not a list naming every exit.
		if (exits == null || eg.exits == null) return exits == eg.exits;
		return GoalUtil.setsEqual(exits, eg.exits);
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public Instance begin(KB kb, OccAgent agent)
	{
		return new Instance(this);
	}

	public static class Instance implements ISeekGoalInstance, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final ExitGoal d_goal;
		/** The exit door crossed last, or null. */
		private ANode d_crossedExit;
		private transient IProgressNote d_progress;

		public Instance(ExitGoal goal)
		{
			d_goal = goal;
		}

		@Override
		public ExitGoal getGoal()
		{
			return d_goal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
		{
			// A new LocallyQuickest is built on each call, with the exit list as it is now.
			return SteerUtil.newSeekSteer(kb, agent,
					new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new GlobalDoorTarget(d_goal.getExits(kb))));
		}

		/** Reached once the agent has crossed one of the exits (and so left the model). */
		@Override
		public boolean isReached(KB kb, OccAgent occ)
		{
			// Also reached when the occupant has no current node, even if no exit crossing was
			// seen.
			return d_crossedExit != null || occ.getOcc().curNode == null;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
		{
			// Crossing a door that is not an exit clears any exit crossing seen before.
			d_crossedExit = crossedDoor != null && crossedDoor.isExitDoor() ? crossedDoor.getNode() : null;
		}

		/** Tags the agent as exited once it has left the model. */
		@Override
		public ISeekArea end(KB kb, OccAgent occ)
		{
			// An instance ended before reaching an exit adds no EXITED tag.
			if (isReached(kb, occ))
				kb.tag(PredefTag.EXITED, occ);
			// After an exit crossing the seek area is that door alone; otherwise it is every exit.
			return d_crossedExit != null ? new EdgeSeekArea(d_crossedExit.getDoorEdges()) : getSeekArea(kb, occ);
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ)
		{
			List<WingedEdge> edges = new ArrayList<>();
			for (ANode exit : d_goal.getExits(kb))
				edges.addAll(exit.getDoorEdges());
			return new EdgeSeekArea(edges);
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ)
		{
			// The previous note is passed in for comparison. It is transient, so after
			// deserialization the comparison starts from null.
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent)
		{
			return true;
		}
	}
}
