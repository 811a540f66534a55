package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal during which the agent stays where it is (or wanders where it is) until some condition
 * or time; immediate goals, which act and end at once, are idle goals too.
 */
public interface IIdleGoal extends IGoal
{
    /**
     * Narrows the return type, so idle goals always begin idle instances.
     */
    @Override
    IIdleGoalInstance begin(KB kb, OccAgent agent);
}
