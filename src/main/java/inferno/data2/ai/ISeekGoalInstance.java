package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A running seek goal. It is seeking, so by default it reports no idle information.
 */
public interface ISeekGoalInstance extends IGoalInstance
{
    @Override
    ISeekGoal getGoal();

    @Override
    default IdleInfo getIdleInfo(KB kb, OccAgent agent)
    {
        return null;
    }
}
