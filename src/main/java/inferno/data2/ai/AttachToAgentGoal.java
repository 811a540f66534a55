package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;

/**
 * Goal of an assistant: go to the spot it reserved next to a client that needs assistance, to
 * attach to it there. Without a reserved spot it goes to the client itself.
 */
public class AttachToAgentGoal implements ISeekGoal, Serializable
{
	private static final long serialVersionUID = 1L;

	/** How close the assistant must come to its spot. */
	static final double ATTACH_RADIUS = 0.1;

	/** The client to attach to. */
	public final OccAgent client;

	public AttachToAgentGoal(OccAgent client, KB kb)
	{
		this.client = client;
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public AttachToAgentGoalInstance begin(KB kb, OccAgent agent)
	{
		return new AttachToAgentGoalInstance(this, kb, agent);
	}

	/** The spot where the assistant attaches to the client. */
	ITpSource getAttachSpot(OccAgent assistant)
	{
		// Only clients with the assisted-evacuation module can hold a reserved spot, and the spot
		// is looked up per assistant.
		if (client.getAssistedEvacClientModule().isPresent())
		{
			AssistedEvacClientAgent module = client.getAssistedEvacClientModule().get();
			ITpSource spot = module.getReservedSpot(assistant);
			if (spot != null) return spot;
		}
		// Without a reserved spot the assistant heads for the client's own position.
		return new ITpSource.AgentTpSource(client);
	}

	public static class AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final AttachToAgentGoal d_goal;
		/** Going to the attach spot. */
		private final PointGoal.Instance d_goToAgent;

		public AttachToAgentGoalInstance(AttachToAgentGoal goal, KB kb, OccAgent assistant)
		{
			d_goal = goal;
			// The spot is chosen once, here; a spot reserved later is not seen by this instance.
			d_goToAgent = new PointGoal(goal.getAttachSpot(assistant), ATTACH_RADIUS, true).begin(kb, assistant);
		}

		/** The goal instance that walks the assistant to the attach spot. */
		public PointGoal.Instance getGoToAgentGoalInstance()
		{
			return d_goToAgent;
		}

		@Override
		public AttachToAgentGoal getGoal()
		{
			return d_goal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
		{
			// Every call passes through to the walk to the spot; this instance does no attaching
			// itself.
			return d_goToAgent.generateSteeringBehavior(kb, occ);
		}

		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ)
		{
			return d_goToAgent.needsNewSteeringBehavior(kb, occ);
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ)
		{
			return d_goToAgent.isReached(kb, occ);
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ)
		{
			return d_goToAgent.end(kb, occ);
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ)
		{
			return d_goToAgent.getSeekArea(kb, occ);
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ)
		{
			return d_goToAgent.getProgress(kb, occ);
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door)
		{
			d_goToAgent.doorCrossed(agent, door);
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent occ)
		{
			// It only walks, so it may be interrupted at any time.
			return true;
		}
	}
}
