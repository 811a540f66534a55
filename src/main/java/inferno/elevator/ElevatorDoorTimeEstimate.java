/*
 * ElevatorDoorTimeEstimate estimates the simulation time at which one elevator level's doors will
 * be open for an agent, based on the elevator's state: READY, AT_FLOOR or MOVING_TO_FLOOR.
 * getStatus reports PAST only when the car is standing at this level. getTime adds any door dwell
 * or discharge time at the car's present or target level to the close, travel and open time to
 * this level. It never schedules earlier than the level's first available time.
 */
package inferno.elevator;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

public class ElevatorDoorTimeEstimate implements
        ITimeEstimate,
        Serializable
{
    private static final long serialVersionUID = 1L;
    private final ElevatorLevel d_level;

    public ElevatorDoorTimeEstimate(ElevatorLevel level)
    {
        // The estimate is always tied to the lower level of a double-deck pair, so both decks
        // share one estimate.
        d_level = level.getElevator().getLowerLevelFor(level);
    }

    @Override
    public boolean isPhysicallyClosed()
    {
        return true;
    }

    @Override
    public Status getStatus(KB kb, OccAgent agent)
    {
        Elevator elev = d_level.getElevator();
        switch (elev.getState())
        {
            case READY:
                return Status.FUTURE_KNOWN;
            case AT_FLOOR:
                if (elev.getCurrentLevel() == d_level)
                    return Status.PAST;
                return Status.FUTURE_KNOWN;
            case MOVING_TO_FLOOR:
                return Status.FUTURE_KNOWN;
            default:
                assert false;
                return Status.PAST;
        }
    }

    @Override
    public double getTime(
            KB kb,
            OccAgent agent,
            /* Nullable. */
            DoubleSupplier getTransportDepartTimeRem)
    {
        Elevator elev = d_level.getElevator();
        // Tests whether the agent is currently on a level node of this same elevator, that is,
        // riding it or standing at one of its levels.
        BooleanSupplier testInside = () -> agent.getOcc().curNode.getElevatorLevel() != null
                && agent.getOcc().curNode.getElevatorLevel().getElevator() == elev;
        double currTime = kb.getCurrentSimTime();
        switch (elev.getState())
        {
            case READY:
                // For example, with now = 5, tFirstAvailable = 0, close 2, travel 10 and open 3, a
                // car idle elsewhere gives 5 + 15 = 20. A car already here gives 5 + 3 = 8.
                double tReady = Math.max(currTime, d_level.tFirstAvailable);
                if (elev.getCurrentLevel() == d_level)
                    return tReady + d_level.openTime;
                // otherwise close, travel to this level and open
                return tReady + elev.getCurrentLevel().getTravelTimeTot(d_level);
            case AT_FLOOR:
                assert elev.getCurrentLevel() != d_level :
                    "Elevator doors should already be open at the active level";
                // Reached only with assertions off; the doors are treated as already open.
                if (elev.getCurrentLevel() == d_level)
                    return Double.NEGATIVE_INFINITY;

                // The caller's remaining-departure supplier is used only when the agent is inside
                // this elevator. Otherwise the generic discharge estimate applies.
                DoubleSupplier departTime = getTransportDepartTimeRem != null
                        && testInside.getAsBoolean()
                                ? getTransportDepartTimeRem
                                : null;

                double tDischarged = getDischargeEndTime(kb, elev, departTime);
                return Math.max(tDischarged, d_level.tFirstAvailable) +
                        elev.getCurrentLevel().getTravelTimeTot(d_level);
            case MOVING_TO_FLOOR:
                // A car already heading here is released at this level after its remaining time to
                // release.
                if (elev.getTargetLevel() == d_level)
                    return currTime + elev.getTimeToRelease();

                // An agent on board only adds the door open time at the target level. Otherwise
                // the expected discharge time of the people on board is added.
                double dischargeTime = testInside.getAsBoolean()
                        ? elev.getOpenTime()
                        : elev.getDischargeTimeEstimate(kb);

                double tReady2 = Math.max(
                        currTime + elev.getTimeToRelease() + dischargeTime,
                        d_level.tFirstAvailable);

                return tReady2 + elev.getTargetLevel().getTravelTimeTot(d_level);

            default:
                assert false;
                return Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Returns when the car can leave its current floor. With a supplier, this is the later of
     * door-open completion and the agent's reported departure. For example, atFloorStart 10, open
     * 3, now 12 and remaining 4 give max(13, 16) = 16. Without a supplier, it is the later of the
     * estimated discharge end and now.
     */
    private double getDischargeEndTime(
            KB kb,
            Elevator elev,
            /* Nullable. */
            DoubleSupplier getTransportDepartTimeRem)
    {
        if (getTransportDepartTimeRem != null)
        {
            double minTime = elev.getAtFloorStartTime() + elev.getOpenTime();
            double departTime =
                    kb.getCurrentSimTime() + getTransportDepartTimeRem.getAsDouble();
            return Math.max(minTime, departTime);
        }
        
        double dischargeTime = elev.getDischargeTimeEstimate(kb);
        return Math.max(
                elev.getAtFloorStartTime() + dischargeTime,
                kb.getCurrentSimTime());
    }

    @Override
    public String toString()
    {
        return "TimeEstimate for " + d_level;
    }
}
