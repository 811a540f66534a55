/*
 * ElevatorGoal is a seek goal that brings an occupant to an elevator pickup node and then waits
 * until the occupant is carried to a discharge level. begin collects two lists for the listed
 * elevators: the pickup nodes of every level, ordered by height relative to the occupant, and the
 * pickup nodes of each elevator's target level. The instance first follows an elevator steering
 * behavior through those rooms. Once its current room goal is reached, it switches to WAIT and
 * hands steering, progress, door crossings and completion to a wait-until-inside goal over the
 * discharge nodes. Equality and hashing both use the elevator set and the target level ID.
 */
package inferno.elevator;

import inferno.data2.ANode;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ElevatorSteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class ElevatorGoal implements
        ISeekGoal,
        Serializable
{
    final static long serialVersionUID = 1L;

    /**
     * begin iterates only this set, so an empty set yields no rooms and no discharge nodes.
     */
    private final Set<Elevator> d_elevators;

    private final boolean d_useAnyElevator;

    /**
     * The level ID of elevators at which occupants will stop to discharge. -1
     * means each elevator's default discharge level is used.
     * */
    private final int d_targetLevelID;

    public ElevatorGoal(boolean useAnyElevator, List<Elevator> elevators, /* nullable */Integer targetLevelID)
    {
        d_useAnyElevator = useAnyElevator;
        // An empty list becomes the shared empty set; otherwise the elevators are copied into a
        // LinkedIdentityHashSet.
        d_elevators = elevators.isEmpty() ? Collections.emptySet()
                : new LinkedIdentityHashSet<>(elevators);
        // A null ID is stored as -1. getTargetLevel falls back to the elevator's default discharge
        // level whenever getLevel returns no level for the stored ID.
        d_targetLevelID = targetLevelID != null ? targetLevelID : -1;
    }

    public Predicate<Elevator> getElevatorFilter()
    {
        // With the any-elevator flag set, every elevator passes. Otherwise the filter is built
        // from the listed elevators.
        return d_useAnyElevator ? Predicates.alwaysTrue()
                : Filters.accept(d_elevators);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        List<ANode> rooms = new ArrayList<>();
        List<ANode> dischargeNodes = new ArrayList<>();
        for (Elevator e : d_elevators)
        {
            // A double-deck car also contributes the upper level paired with its target level, so
            // the wait can end on either deck.
            dischargeNodes.add(getTargetLevel(e).pickupNode);
            if (e.isDoubleDeck())
                dischargeNodes.add(e.getUpperLevelFor(getTargetLevel(e)).pickupNode);
        }
        for (Elevator e : d_elevators)
        {
            for (ElevatorLevel level : e.getLevels())
                rooms.add(level.pickupNode);
        }
        // The list is sorted by the occupant's current z, so the steering behavior receives levels
        // at or nearest the occupant's height first.
        sortRooms(rooms, agent.getLoc().p.z);
        return new ElevatorGoalInstance(this, kb, rooms, dischargeNodes, agent);
    }

    /**
     * Sorts in three bands: levels at the occupant's height, then levels below from nearest
     * downward, then levels above from nearest upward. For example, with the occupant at z = 10,
     * heights 20, 3, 10, 12 and 7 sort to 10, 7, 3, 12, 20.
     */
    private static void sortRooms(List<ANode> rooms, double occHeight)
    {
        Collections.sort(rooms, new Comparator<ANode>()
        {
            @Override
            public int compare(ANode o1, ANode o2)
            {
                if (o1 == o2)
                    return 0;

                double h1 = o1.getGeometryBounds().getCenter().z;
                double h2 = o2.getGeometryBounds().getCenter().z;

                // Heights within 0.001 of the occupant count as the same floor and lead the order.
                boolean h1Eq = theUtil.eq(h1, occHeight, 0.001);
                boolean h2Eq = theUtil.eq(h2, occHeight, 0.001);

                if (h1Eq && h2Eq)
                    return 0;
                if (h1Eq)
                    return -1;
                if (h2Eq)
                    return 1;

                int comp1 = Double.compare(h1, occHeight);
                int comp2 = Double.compare(h2, occHeight);

                if (comp1 == 0 && comp2 == 0)
                    return 0;

                if (comp1 == 0)
                    return -1;
                if (comp2 == 0)
                    return 1;

                // When both levels are below the occupant, the higher one comes first, since it is
                // closer.
                if (comp1 < 0 && comp2 < 0)
                    return Double.compare(h2, h1);

                // Any other pair is ordered by ascending height. This puts below-levels before
                // above-levels and nearer above-levels first.
                return Double.compare(h1, h2);
            }
        });
    }

    @Override
    public int hashCode()
    {
        // Both fields that equals compares feed the hash, keeping hashCode consistent with equals.
        return -1883595 + GoalUtil.setHashCode(d_elevators) + d_targetLevelID;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof ElevatorGoal))
            return false;

        ElevatorGoal eg = (ElevatorGoal) obj;
        return GoalUtil.setsEqual(d_elevators, eg.d_elevators)
                && d_targetLevelID == eg.d_targetLevelID;

    }

    /**
     * The states run in a single direction: GO_TO_ROOM to WAIT, switched once in update.
     */
    private enum ElevatorGoalState
    {
        GO_TO_ROOM,
        WAIT
    }

    /**
     * ElevatorGoalInstance holds one occupant's progress through this goal. d_state decides
     * whether calls go to the elevator steering's current room goal or to the wait goal instance.
     */
    public class ElevatorGoalInstance implements
            ISeekGoalInstance,
            Serializable
    {
        static final long serialVersionUID = 1L;

        private ElevatorGoalState d_state;
        private WaitUntilInsideGoal.Instance d_waitGoalInstance;
        private final KB d_kb;
        private boolean d_needsNewSteering;
        private ElevatorSteeringBehavior d_elevatorSteering;
        /**
         * Set on entering WAIT to the travel time from the occupant's elevator level to the target
         * level, or infinity if there is none. getIdleInfo reports this value.
         */
        private double d_waitEndTime;
        private final ElevatorGoal d_elevatorGoal;

        public ElevatorGoalInstance(
                ElevatorGoal elevatorGoal,
                KB kb,
                List<ANode> rooms,
                List<ANode> dischargeNodes,
                OccAgent agent)
        {
            d_elevatorGoal = elevatorGoal;
            d_kb = kb;
            d_elevatorSteering = new ElevatorSteeringBehavior(rooms, kb);

            // The wait goal is begun at construction over the discharge nodes, but it is driven
            // only once the state is WAIT.
            d_waitGoalInstance =
                    (WaitUntilInsideGoal.Instance) new WaitUntilInsideGoal(
                            dischargeNodes).begin(kb, agent);

            d_state = ElevatorGoalState.GO_TO_ROOM;
            d_needsNewSteering = false;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent)
        {
            // The occupant can be interrupted while walking to the elevator, but not while waiting
            // to ride.
            switch (d_state)
            {
                case GO_TO_ROOM:
                    return true;
                case WAIT:
                    return false;
                default:
                    assert false;
                    return false;
            }
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt)
        {
            switch (d_state)
            {
                case WAIT:
                    d_waitGoalInstance.preMove(kb, agent, dt);
                    break;
                default:
                    break;
            }
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(
                KB kb,
                OccAgent occ)
        {
            switch (d_state)
            {
                case GO_TO_ROOM:
                    return d_elevatorSteering;
                case WAIT:
                    return d_waitGoalInstance.generateSteeringBehavior(
                            kb,
                            occ);
                default:
                    return null;
            }
        }

        @Override
        public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
        {
            switch (d_state)
            {
                case GO_TO_ROOM:
                    // Returns null idle info while the steering has no current room goal.
                    return d_elevatorSteering.getCurrentRoomGoal() != null
                            ? d_elevatorSteering.getCurrentRoomGoal()
                                    .getIdleInfo(kb, agent)
                            : null;
                case WAIT:
                    return IGoalInstance.idleStatus(d_waitEndTime);
                default:
                    assert false;
                    return IGoalInstance.unknownIdleStatus();
            }
        }

        @Override
        public ISeekArea end(KB kb, OccAgent occ)
        {
            return IGoalInstance.getCurrentAreaAsRoom(kb, occ);
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ)
        {
            return d_needsNewSteering;
        }

        @Override
        public ISeekArea update(KB kb, OccAgent agent)
        {
            // This is cleared on every update, so needsNewSteeringBehavior is true only right
            // after the update that switched to WAIT.
            d_needsNewSteering = false;

            // The switch happens the first time the current room goal is reached. After that, this
            // block never runs again.
            if (d_state.equals(ElevatorGoalState.GO_TO_ROOM)
                    && d_elevatorSteering.getCurrentRoomGoal().isReached(d_kb, agent))
            {
                d_state = ElevatorGoalState.WAIT;
                d_needsNewSteering = true;

                ElevatorLevel source = agent.getOcc().curNode.getElevatorLevel();

                assert source != null;

                double travelTime;
                Collection<ANode> waitRooms;
                // Reached only with assertions off. The occupant waits where it stands, with an
                // infinite travel time.
                if (source == null)
                {
                    travelTime = Double.POSITIVE_INFINITY;
                    waitRooms = Collections.singleton(agent.getOcc().curNode);
                } else
                {
                    Elevator e = source.getElevator();
                    ElevatorLevel target = getTargetLevel(e);
                    travelTime = source.getTravelTime(target);

                    // The occupant may wait at the pickup node of any level of the elevator it
                    // reached.
                    waitRooms = new LinkedIdentityHashSet<>(
                            theUtil.map(e.getLevels(), l -> l.pickupNode));
                }

                d_waitEndTime = travelTime;
                d_waitGoalInstance.update(kb, agent);
                // On the switching update, a seek area over the wait rooms is returned instead of
                // the wait goal's own result.
                return new RoomSeekArea(waitRooms, 2);
            }

            switch (d_state)
            {
                case GO_TO_ROOM:
                    return null;
                case WAIT:
                    return d_waitGoalInstance.update(kb, agent);
                default:
                    assert false;
                    return null;
            }
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ)
        {
            // The goal can only be complete after the switch to WAIT; from then on the wait goal
            // decides.
            if (d_state.equals(ElevatorGoalState.GO_TO_ROOM))
                return false;

            return d_waitGoalInstance.isReached(kb, occ);
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ)
        {
            switch (d_state)
            {
                case GO_TO_ROOM:
                    // With no current room goal, the occupant seeks its current position.
                    return d_elevatorSteering.getCurrentRoomGoal() != null
                            ? d_elevatorSteering.getCurrentRoomGoal()
                                    .getSeekArea(kb, occ)
                            : IGoalInstance.getCurrentAreaAsPoint(kb, occ);
                case WAIT:
                    return d_waitGoalInstance.getSeekArea(kb, occ);
                default:
                    assert false;
                    return null;
            }
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ)
        {
            switch (d_state)
            {
                case GO_TO_ROOM:
                    return d_elevatorSteering.getCurrentRoomGoal()
                            .getProgress(kb, occ);
                case WAIT:
                    return d_waitGoalInstance.getProgress(kb, occ);
                default:
                    return null;
            }
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
            switch (d_state)
            {
                case GO_TO_ROOM:
                    d_elevatorSteering.getCurrentRoomGoal().doorCrossed(agent,
                            door);
                    break;
                case WAIT:
                    d_waitGoalInstance.doorCrossed(agent, door);
                    break;
                default:
                    break;
            }
        }

        @Override
        public ISeekGoal getGoal()
        {
            return d_elevatorGoal;
        }

        public RoomGoal.Instance getRoomGoal()
        {
            return d_elevatorSteering.getCurrentRoomGoal();
        }
    }

    public Set<Elevator> getElevators()
    {
        return d_elevators;
    }

    public int getTargetLevelID()
    {
        return d_targetLevelID;
    }

    public ElevatorLevel getTargetLevel(Elevator elevator)
    {
        // Uses the level with the stored ID when the elevator returns one; otherwise it uses the
        // elevator's default discharge level.
        ElevatorLevel level = elevator.getLevel(d_targetLevelID);
        if (level != null)
            return level;
        return elevator.getDefaultDischargeLevel();
    }

    /**
     * True if the goal accepts any elevator rather than only the given ones.
     */
    public boolean useAnyElevator()
    {
        return d_useAnyElevator;
    }

}
