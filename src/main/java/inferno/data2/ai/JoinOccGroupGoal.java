/*
 * Moves an agent into an occupant group as an immediate idle goal. begin joins the group at once,
 * and the returned instance keeps the agent idling in place until its group matches the requested
 * one. The requested group is either a concrete OccGroup, which is also set on the occupant
 * directly, or an OccGroupType, for which only joinDynamically is called.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.IdleParams;
import inferno.sim.DoorQueue;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

/**
 * A goal that joins this agent dynamically to an occupant group.
 */
public class JoinOccGroupGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = -6401457870398984940L;

    public final IOccGroup group;

    public JoinOccGroupGoal(IOccGroup occGroup)
    {
        this.group = occGroup;
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        // Now join the group
        if (group instanceof OccGroup) {
            // A concrete group is set on the occupant before joinDynamically runs; for a group
            // type nothing is set here.
            agent.getOcc().occupantGroup = (OccGroup)group;
        }

        group.joinDynamically(agent);

        return new Instance(this);
    }

    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = -7355655661850257235L;

        private JoinOccGroupGoal joinOccGroup;
        /**
         * Built on first request and reused after that.
         */
        private ISteeringBehavior waitGoalBehavior;

        public Instance(JoinOccGroupGoal joinOccGroup)
        {
            this.joinOccGroup = joinOccGroup;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent)
        {
            // Cannot be interrupted while waiting to join.
            return false;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
        {
            // Make steering behavior
            if (waitGoalBehavior == null) {
                // With reactive steering the agent idles using its current room's idle steering
                // with default parameters; otherwise it arrives at the spot where it stands.
                waitGoalBehavior = kb.getParams().reactive_steering ?
                        IGoalInstance.getCurrentAreaAsRoom(kb, occ).getIdleSteer(kb,
                                                                                 occ,
                                                                                 IdleParams.DEFAULT) :
                        new Arrive(occ.getLoc(), null);
            }
            return waitGoalBehavior;
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ)
        {
            var group = occ.getOcc().occupantGroup;
            if (group == null) return false;

            // We're completed once the occupant group matches the one to join
            if (joinOccGroup.group instanceof OccGroup) {
                // A concrete group must be the same object, while a group type only needs the
                // occupant's group to be of that type.
                return group == joinOccGroup.group;
            } else if (joinOccGroup.group instanceof OccGroupType) {
                return group.type == joinOccGroup.group;
            } else {
                // If the group is neither kind, assertions fail; with assertions off, the goal
                // counts as reached so the agent does not wait forever.
                assert false;
                return true;
            }
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ)
        {
            return occ.getOcc().occupantGroup != null
                    ? IProgressNote.PROGRESSING
                    : IProgressNote.NOT_PROGRESSING;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {}

        @Override
        public IIdleGoal getGoal()
        {
            return joinOccGroup;
        }

        @Override
        public double getEndTime(KB kb)
        {
            // No time limit; the goal ends only through isReached.
            return Double.POSITIVE_INFINITY;
        }
    }
}
