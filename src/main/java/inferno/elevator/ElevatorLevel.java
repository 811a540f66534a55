package inferno.elevator;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a spatial position that an elevator handles hall calls at
 * (typically a floor in a building).
 */
public class ElevatorLevel implements
        Serializable
{
    private static final long serialVersionUID = -2153617070083430794L;
    /**
     * Transient, so after deserialization the owner must be set again through setElevator.
     */
    private transient Elevator d_elevator;

    /** ID of this level within its elevator. */
    public final int levelId;

    /** Node used for pathfinding purposes. */
    public final ANode pickupNode;

    /** Time to open the doors at this level. */
    public final double openTime;

    /** Time to close the doors at this level. */
    public final double closeTime;

    /** Flags this level as the discharge level. */
    public boolean isDischargeLevel;

    /**
     * Earliest time this level can be served; infinite if the level is
     * disabled.
     */
    public final double tFirstAvailable;

    /** Hall call active if any key is present; value is the earliest call time. */
    private final EnumMap<Elevator.Direction, Double> d_callDirection =
            new EnumMap<>(Elevator.Direction.class);

    /** Set to true when a discharge at this level has been requested. */
    private AtomicBoolean d_dischargeRequested = new AtomicBoolean(false);

    private final boolean d_isEnabled;

    /**
     * @param levelId ID of this level within its elevator.
     * @param pickupNode node used to pick up occupants on the level.
     * @param openTime Time to open the doors.
     * @param closeTime Time to close the doors.
     * @param tFirstAvailable Earliest time the level can be served.
     * @param isEnabled if false the level is never available.
     */
    public ElevatorLevel(
            int levelId,
            ANode pickupNode,
            double openTime,
            double closeTime,
            double tFirstAvailable,
            boolean isEnabled)
    {
        this.levelId = levelId;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.pickupNode = pickupNode;
        // A disabled level is given an infinite first-available time, so estimates built on it
        // never fall due.
        this.tFirstAvailable =
                isEnabled ? tFirstAvailable : Double.POSITIVE_INFINITY;
        // Registers this level on its pickup node, letting an occupant's current node lead back to
        // the level.
        pickupNode.setElevatorLevel(this);
        d_isEnabled = isEnabled;

        isDischargeLevel = false;
    }

    public void setElevator(Elevator elevator)
    {
        d_elevator = elevator;
    }

    public Elevator getElevator()
    {
        return d_elevator;
    }

    public boolean isHallCallActive()
    {
        return !d_callDirection.isEmpty();
    }

    public Map<Elevator.Direction, Double> getCallDirs()
    {
        return d_callDirection;
    }

    protected void call(
            double t,
            Elevator.Direction dir)
    {
        // keep the earliest call time for each direction
        synchronized (d_callDirection)
        {
            // Only the earliest call time per direction is kept; later calls in the same direction
            // do not move it forward.
            d_callDirection.merge(dir, t, Double::min);
        }
    }

    protected void clearCall()
    {
        // Clears every direction at once, with no lock unlike call.
        d_callDirection.clear();
    }

    public boolean isDischargeRequested()
    {
        return d_dischargeRequested.get();
    }

    protected void requestDischarge()
    {
        d_dischargeRequested.set(true);
    }

    protected void clearRequestedDischarge()
    {
        d_dischargeRequested.set(false);
    }

    public double getTravelTime(ElevatorLevel targetLevel)
    {
        // signed distance between the pickup nodes of the two levels
        double dist =
                ElevatorUtil.getSignedTeleportDist(pickupNode, targetLevel.pickupNode);

        // Signed distance lets the timing model tell upward from downward travel.
        return d_elevator.getTimingModel().getTime(dist);
    }

    public double getTravelTimeTot(ElevatorLevel targetLevel)
    {
        // Full trip cost: close doors here, travel, open at the target. Example: close 2 + travel
        // 10 + open 3 = 15.
        return closeTime + getTravelTime(targetLevel) + targetLevel.openTime;
    }

    public boolean isEnabled()
    {
        return d_isEnabled;
    }

    @Override
    public String toString()
    {
        // Needs the owning elevator to be set, otherwise it fails.
        return String.format("ElevatorLevel[elev=%s,levelid=%d]",
                d_elevator.getName(),
                levelId);
    }
}
