package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;

/**
 * A running immediate goal: it does its work (usually in {@link #end} or {@link #update}) and
 * is reached at once, so the agent just keeps its velocity for the step.
 */
public interface IImmediateGoalInstance extends IIdleGoalInstance
{
    @Override
    default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
    {
        // The goal lasts one step, so the agent keeps its current velocity.
        return new MaintainVel();
    }

    @Override
    default boolean isReached(KB kb, OccAgent occ)
    {
        // Always reached, so the goal ends in the step it begins.
        return true;
    }

    /** It ends now. */
    @Override
    default double getEndTime(KB kb)
    {
        return kb.getCurrentSimTime();
    }

    @Override
    default ISeekArea end(KB kb, OccAgent occ)
    {
        // By default it does no work and leaves no seek area.
        return null;
    }

    @Override
    default void doorCrossed(OccAgent agent, DoorQueue door) {}

    /** Nothing to interrupt: the goal ends in the step it begins. */
    @Override
    default boolean canInterrupt(KB kb, OccAgent occ)
    {
        return false;
    }
}
