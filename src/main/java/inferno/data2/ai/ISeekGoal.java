package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that moves the agent somewhere: a point, rooms, exits, targets, another agent.
 */
public interface ISeekGoal extends IGoal
{
    /**
     * Narrows the return type, so callers get a seek instance without a cast.
     */
    @Override
    ISeekGoalInstance begin(KB kb, OccAgent agent);
}
