package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Set;
import java.util.function.Consumer;

public interface IGoal
{
    /**
     * Starts a new instance of this goal for the given agent.
     */
    IGoalInstance begin(KB kb, OccAgent agent);
    /**
     * Whether the goal counts as immediate; IGoalInstance.wasImmediate returns this by default.
     */
    boolean isImmediate();
    
    /**
     * Passes all values in this goal that this agent might need to know in
     * the future to the given consumer.
     */
    @SuppressWarnings("unused")
    default <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors,
        OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {}
    
    /**
     * Passes all profiles mentioned in this goal (and all behaviors subsequently
     * referenced) to the given consumer.
     */
    @SuppressWarnings("unused")
    default void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors,
        Consumer<? super OccProfileSim> allUsedProfiles) {}
    
    /**
     * Passes every tag this goal refers to; the default passes none.
     */
    default void getTagRefs(Consumer<? super Tag> tags) {}
}
