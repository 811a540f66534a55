package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A running seek goal, saved with the simulation. It is seeking, so by default it reports no idle information.
 */
public interface ISeekGoalInstance extends IGoalInstance, Serializable
{
    /**
     * An interface field is not used as a class's serialVersionUID, so each implementing class
     * declares its own.
     */
    long serialVersionUID = 1L;

    @Override
    ISeekGoal getGoal();

    @Override
    default IdleInfo getIdleInfo(KB kb, OccAgent agent)
    {
        return null;
    }
}
