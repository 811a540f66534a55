/*
 * An immediate idle goal that adds attractors to the KB when its instance ends. Each template in
 * attractors gets one call to createInstance, with the agent, a location, a follow flag and the
 * current sim time, and the result is queued through queueCreateAttractor. LocationMode picks the
 * location and flag: the occupant's location with true, the occupant's location with false, or the
 * stored fixedLocation with false. Goals compare and hash by the mode, fixedLocation and the
 * attractors through the GoalUtil set helpers.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Create some attractors
 */
public class CreateAttractorGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public enum LocationMode {
        /**
         * The newly created attractor will be centered where the occupant is, and will
         * track the motion of the occupant
         */
        FOLLOW_OCC,
        /**
         * The attractor exists a static location; the location of the occupant when this
         * Goal was activated.
         */
        CURRENT_LOCATION,
        /**
         * The attractor exists as a static location that is saved in this goal.
         */
        FIXED_LOCATION
    }

    public final List<AttractorSim> attractors;
    public final LocationMode locationMode;
    /**
     * Only read in FIXED_LOCATION mode. equals and hashCode go through the Objects helpers, so a
     * null value here is tolerated.
     */
    public final TriPoint fixedLocation;

    public CreateAttractorGoal(
            List<AttractorSim> attractors,
            LocationMode locationMode,
            TriPoint fixedLocation) {
        this.attractors = attractors;
        this.locationMode = locationMode;
        this.fixedLocation = fixedLocation;
    }

    @Override
    public int hashCode() {
        // Uses GoalUtil.setHashCode to match GoalUtil.setsEqual in equals, so goals that compare
        // equal also hash alike.
        return 1489255260
                + GoalUtil.setHashCode(attractors)
                + locationMode.hashCode()
                + Objects.hashCode(fixedLocation);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof CreateAttractorGoal))
            return false;
        CreateAttractorGoal ca = (CreateAttractorGoal) obj;

        return locationMode == ca.locationMode
                && Objects.equals(fixedLocation, ca.fixedLocation)
                && GoalUtil.setsEqual(attractors, ca.attractors);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new CreateAttractorGoalInstance(this);
    }

    /**
     * This is a non-static inner class, and end reads locationMode, attractors and fixedLocation
     * from the enclosing goal, not from the goal field. begin passes this, so both refer to the
     * same object.
     */
    private class CreateAttractorGoalInstance implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;

        public final CreateAttractorGoal goal;

        public CreateAttractorGoalInstance(CreateAttractorGoal goal) {
            this.goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return goal;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            // Read once, so every attractor created by a single end call carries the same creation
            // time.
            double time = kb.getCurrentSimTime();
            switch (locationMode) {
                case FOLLOW_OCC:
                    TriPoint currentLoc = occ.getLoc();
                    // Here true is the third argument, which the FOLLOW_OCC doc describes as the
                    // attractor tracking the occupant's motion.
                    for (AttractorSim template: attractors)
                        kb.queueCreateAttractor(template.createInstance(occ, currentLoc, true, time));
                    break;
                case CURRENT_LOCATION:
                    // Switch cases share one scope, so this reassigns the currentLoc declared in
                    // the FOLLOW_OCC case. Passing false keeps the attractor fixed at this spot.
                    currentLoc = occ.getLoc();
                    for (AttractorSim template: attractors)
                        kb.queueCreateAttractor(template.createInstance(occ, currentLoc, false,time));
                    break;
                case FIXED_LOCATION:
                    // Uses the location stored in the goal, whatever the occupant's position.
                    for (AttractorSim template: attractors)
                        kb.queueCreateAttractor(template.createInstance(occ, fixedLocation, false, time));
                    break;
            }
            // done
            return null;
        }
    }
}
