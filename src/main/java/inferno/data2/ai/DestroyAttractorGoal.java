package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

/**
 * Destroy attractors created by the occupant
 */
public class DestroyAttractorGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The attractors to delete by root Id. Before trying to destroy these Attractors, we
     * cross reference the agent creating them. An occupant will only delete their own
     * attractors
     */
    public final List<AttractorSim> attractors;

    /**
     * @param attractors The attractors used in CreateAttractorGoal
     */
    public DestroyAttractorGoal(List<AttractorSim> attractors) {
        this.attractors = attractors;
    }

    @Override
    public int hashCode() {
        return -62162562
                + GoalUtil.setHashCode(attractors);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof DestroyAttractorGoal))
            return false;
        DestroyAttractorGoal da = (DestroyAttractorGoal) obj;

        return GoalUtil.setsEqual(attractors, da.attractors);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new DestroyAttractorGoalInstance(this);
    }

    private class DestroyAttractorGoalInstance implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;

        public final DestroyAttractorGoal goal;

        public DestroyAttractorGoalInstance(DestroyAttractorGoal goal) {
            this.goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return goal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            // define a predicate for which attractors to delete
            Predicate<AttractorSim> pred=attractor -> {
                    // A) must have been created by us
                    if(attractor.creator!=occ)
                        return false;
                    // B) must have a root id matching one of the attractors in our list
                    for (AttractorSim template : goal.attractors){
                        // Root ids are compared with ==, so they are matched as primitive values,
                        // and any template sharing a root id matches.
                        if (attractor.getRootId() == template.getRootId()) {
                            return true;
                        }
                    }
                    return false;
                };

            // get all attractors, and test them against the predicate. queue them for deletion if they match
             for(AttractorSim attr: kb.getAllAttractors(pred)){
                 // Destruction is queued rather than applied during iteration. An empty list or no
                 // match destroys nothing.
                 kb.queueDestroyAttractors(attr);
             }

        // done
        return null;
        }
    }
}
