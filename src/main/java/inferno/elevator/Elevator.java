package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.steering.PathFollow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class Elevator implements Serializable {
    private static final long serialVersionUID = 1L;

    private ElevatorState d_state; // the state the elevator is currently in

    private final String d_name;
    private final ANode d_initNode;
    private final Map<Integer, ElevatorLevel> d_outOfServiceLevels; // maps lvl -> floor not yet in service
    private final Map<Integer, ElevatorLevel> d_inServiceLevels; // maps lvl -> within service/reachable floor

    private final ArrayList<ElevatorLevel> d_allLevels; // stores total collection
    private final Map<ElevatorLevel, ElevatorLevel> d_maxTravelTimes;
    private final ANode d_travelingNode; // node whose AGI is used to animate the elevator

    private ElevatorLevel d_currentLevel;
    private ElevatorLevel d_activeLevel; // the current target level

    private final IElevatorTimingModel d_timingModel; // Decides the agents' estimate of the elevator travel time.

    private boolean d_dischargeActive; // Flag used to determine if a discharge has been requested
    private boolean d_pickupActive; // Flag used to determine if a pickup is in progress

    private double d_tRemTravel; // the time remaining on travel

    private double d_tDoorsClose; // the time for the door to begin closing
    private double d_tAtFloorStarted = Double.NEGATIVE_INFINITY;

    private final boolean d_isDoubleDeck;
    private ElevatorLevelPairs d_levelPairs;

    private double d_openDelay;
    private double d_closeDelay;

    private double d_tLastUpdate; // the last time update() was called
    private double d_rFactor;
    private double d_maxDensity;
    private Vector3d d_initOffset;

    private final double d_callDistance;
    private final double d_detectEnteringOccDist;

    private IElevatorSorter d_prioritySorter;

    private final ElevatorType d_type;
    private Direction lastMovingTravelDir = Direction.SAME;

    public enum Direction {UP(true), DOWN(true), SAME(false), INDETERMINATE(false);
        public final boolean moving;
        Direction(boolean moving) {
            this.moving = moving;
        }

        public Direction opposite() {
            switch (this) {
                case UP: return DOWN;
                case DOWN: return UP;
                default: return Direction.SAME;
            }
        }
    }

    public Elevator(String name, ElevatorType type, ANode travelingNode, double openDelay, double closeDelay,
                    double rFactor, double maxDensity, ANode initNode, double callDistance, boolean isDoubleDeck,
                    IElevatorTimingModel timingModel) {
        d_allLevels = new ArrayList<>();
        d_maxTravelTimes = new IdentityHashMap<>();
        d_name = name;
        d_type = type;
        d_travelingNode = travelingNode;
        d_openDelay = openDelay;
        d_closeDelay = closeDelay;
        d_rFactor = rFactor;
        d_maxDensity = maxDensity;
        d_initNode = initNode;
        d_timingModel = timingModel;
        d_isDoubleDeck = isDoubleDeck;
        d_initOffset = ElevatorUtil.getTeleportVector(d_travelingNode, d_initNode);
        d_callDistance = callDistance;
        d_prioritySorter = new PrioritySorter(Collections.EMPTY_LIST);
        d_detectEnteringOccDist = 7.0;
        d_outOfServiceLevels = new LinkedHashMap<>();
        d_inServiceLevels = new LinkedHashMap<>();

        setActiveLevel(null);
        d_state = ElevatorState.READY;
        d_dischargeActive = false;
        d_pickupActive = false;
        d_tLastUpdate = Double.NaN; // gets resolved in update
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();

        // The back-reference to this elevator is restored on every level after deserialization.
        d_outOfServiceLevels.values().forEach(l -> l.setElevator(this));
        d_inServiceLevels.values().forEach(l -> l.setElevator(this));
    }
    public void init() {
        ElevatorLevel initLevel = d_initNode.getElevatorLevel();
        // The upper-level lookup is computed but never used. Every level's pickup node is resized
        // and capped at the nominal load.
        for (ElevatorLevel elevLvl : d_allLevels) {
            if (d_levelPairs.isUpperLevel(elevLvl)) {
                initLevel = d_levelPairs.getUpperLevel(initLevel);
            }
            configureElevatorNode(elevLvl.pickupNode, d_rFactor);
        }

        d_currentLevel = d_initNode.getElevatorLevel();
        assert d_state == ElevatorState.READY; // elevator is in only allowed state at this time
        // This runs in READY, so only the all-levels loop runs, and every door gets its default
        // closed estimate.
        setDoorTimes(null);
    }

    public void endInit() {
        d_allLevels.trimToSize();
        // Levels are kept in levelId order. getNextInserviceLevel relies on this order for its
        // search.
        Collections.sort(d_allLevels, (l1, l2) -> Integer.compare(l1.levelId, l2.levelId));
        // The level pairs must exist before updateElevatorPos, which reads them for a double deck.
        updateLevelPairs();
        updateElevatorPos(d_initOffset);
        updateMaxTravelTimes();
    }

    private void updateMaxTravelTimes() {
        d_maxTravelTimes.clear();
        for (int m = 0; m < d_allLevels.size(); m++) {
            ElevatorLevel src = d_allLevels.get(m);
            // The farthest target is measured by total travel time. With one level, it maps to
            // null.
            ElevatorLevel farthest = d_allLevels.stream()
                    .filter(l -> l != src)
                    .max((l1, l2) -> {
                        double t1 = src.getTravelTimeTot(l1);
                        double t2 = src.getTravelTimeTot(l2);
                        return Double.compare(t1, t2);
                    })
                    .orElse(null);
            d_maxTravelTimes.put(src, farthest);
        }
    }

    public ElevatorLevel getMaxTravelTimeTarget(ElevatorLevel source) {
        return d_maxTravelTimes.get(source);
    }

    public double getDischargeTimeEstimate(KB kb) {
        Elevator elev = this;
        double flowrate = 0;

        for (ANode door : elev.getTravelingNode().getDoors()) {
            ANode destNode = door.doorQueue.getAdjNode(elev.getTravelingNode());
            DoorDir dir = door.doorQueue.getDir(destNode);
            flowrate += door.doorQueue.getNominalFlowrate(kb, dir);
        }
        // A zero flow rate would make the division infinite, so this case returns infinity
        // explicitly.
        if (flowrate == 0) {
            return Double.POSITIVE_INFINITY; // no exit from elevator, no discharge possible
        }
        int occCount = elev.getNominalLoad();
        double t = occCount / flowrate;
        // Discharge never takes less than the door-open time. For example, 12 people at 2 per
        // second gives 6 s, raised to the open time if that is longer.
        return Math.max(t, elev.getOpenTime());
    }

    public void update(KB kb) {
        double t = kb.getCurrentSimTime();
        if (Double.isNaN(d_tLastUpdate)) {
            d_tLastUpdate = t;
        }
        assert d_tLastUpdate <= t;
        
        updateLevelsInService(kb);
        updateState(kb);
    }

    public void addLevel(ElevatorLevel elevLvl) {
        assert elevLvl.getElevator() == null || elevLvl.getElevator() == this;
        elevLvl.setElevator(this);

        // Levels whose first available time is 0 or earlier start in service. The others come
        // online in updateLevelsInService.
        if (elevLvl.tFirstAvailable <= 0) { // level is within service
            d_inServiceLevels.put(elevLvl.levelId, elevLvl);
        } else {
            d_outOfServiceLevels.put(elevLvl.levelId, elevLvl);
        }

        d_allLevels.add(elevLvl);
    }

    public void addLevels(List<ElevatorLevel> levels) {
        for (ElevatorLevel level : levels) {
            addLevel(level);
        }
    }

    public ElevatorLevel getCurrentLevel() {
        return d_currentLevel;
    }

    public String getName() {
        return d_name;
    }
    
    public ElevatorState getState() {
        return d_state;
    }

    public ElevatorLevel getLevel(int levelId) {
        Integer iid = Integer.valueOf(levelId);
        ElevatorLevel level = d_inServiceLevels.get(iid);
        if (level != null) {
            return level; // level is within service
        }
        return d_outOfServiceLevels.get(iid); // moves on if level is not within service
    }
    
    public List<ElevatorLevel> getLevels() {
        return d_allLevels;
    }
    
    private void configureElevatorNode(ANode node, Double szFactor) {
        node.setRadiusModifier(szFactor);
        int n = getNominalLoad();
        node.setMaxOccupants(n, false);
    }
    
    public boolean getDischargeActive() {
        return d_dischargeActive;
    }
    
    public double getOpenTime() {
        return d_openDelay;
    }

    public double getCloseDelay() {
        return d_closeDelay;
    }

    public double getSizeFactor() {
        return d_rFactor;
    }

    public double getMaxDensity() {
        return d_maxDensity;
    }

    public double getCallDistance() {
        return d_callDistance;
    }

    public ANode getInitNode() {
        return d_initNode;
    }

    public int getNominalLoad() {
        // The result is at least 1, so node capacities and discharge estimates never use zero.
        return Math.max(1, KnownFuncs.maxPersons(d_travelingNode.getArea(), d_maxDensity));
    }

    public boolean isDoubleDeck() {
        return d_isDoubleDeck;
    }


    /**
     * Returns the upper level connected to the given level.
     * If the elevator is not a double deck elevator, the level is returned instead.
     */
    public ElevatorLevel getUpperLevelFor(ElevatorLevel level) {
        if (!isDoubleDeck()) {
            return level;
        }
        // For a level that is neither upper nor lower in the pairs, the result depends on what
        // getUpperLevel returns.
        return getDoubleDeckLevelPairs().isUpperLevel(level) ?
                level : d_levelPairs.getUpperLevel(level);
    }


    /**
     * Returns the lower level connected to the given level.
     * If the elevator is not a double deck elevator, the level is returned instead.
     */
    public ElevatorLevel getLowerLevelFor(ElevatorLevel level) {
        if (!isDoubleDeck()) {
            return level;
        }

        return getDoubleDeckLevelPairs().isLowerLevel(level) ?
                level : d_levelPairs.getLowerLevel(level);
    }

    public ElevatorLevel getActiveLevel() {
        return d_activeLevel;
    }

    public ElevatorLevel getTargetLevel() { return d_activeLevel; }

    private ElevatorLevel pollNextDischargeLevel() {
        ElevatorLevel upper = getUpperLevelFor(d_activeLevel);
        // Callers have already cleared the discharge requests at this level through
        // pollDischargeFinished.
        assert !d_activeLevel.isDischargeRequested() && !upper.isDischargeRequested();

        // since we are currently discharging - clear the call at this level
        d_activeLevel.clearCall();
        if (upper != d_activeLevel) {
            upper.clearCall();
        }

        // among all the requested levels choose the first one based on priority
        ElevatorLevel result = d_inServiceLevels.values().stream()
                .filter(level -> level.isDischargeRequested())
                .min(d_prioritySorter)
                .map(this::getLowerLevelFor)
                .orElse(d_activeLevel);

        return result;
    }

    public ANode getTravelingNode() {
        return d_travelingNode;
    }

    public ElevatorLevelPairs getDoubleDeckLevelPairs() {
        return d_levelPairs;
    }

    public enum ElevatorState {
        READY, MOVING_TO_FLOOR, AT_FLOOR;
    }
    
    private void beginState(KB kb, ElevatorState state) {
        d_state = state;
        
        final double t = kb.getCurrentSimTime();
        // When no update has happened yet, dt is the absolute sim time.
        double dt = Double.isNaN(d_tLastUpdate) ?
                t : t - d_tLastUpdate;
        
        // update time state
        switch (state) {
            case READY:
                setDoorTimes(null); // we don't know how long it will be before a request is made
                setActiveLevel(null);
                d_pickupActive = false;
                d_dischargeActive = false;
                break;
            case MOVING_TO_FLOOR:
                if (d_pickupActive) {
                    setTimesForBeginPickup(kb.getCurrentSimTime(), getMovingToPickupTime(true));
                }
                if (d_dischargeActive) {
                    // polls the next discharge level and sets the active level to it
                    setActiveLevel(pollNextDischargeLevel());
                    // This is cleared again in updateState once the discharge at this level has
                    // finished.
                    d_activeLevel.isDischargeLevel = true;
                    // The discharge level's doors are estimated to open after the full trip time
                    // from the current level.
                    double tDischargeOpenAgain = kb.getCurrentSimTime() + d_currentLevel.getTravelTimeTot(d_activeLevel);
                    setDoorTimes(new ITimeEstimate.Specific(tDischargeOpenAgain));
                    d_tRemTravel = d_currentLevel.getTravelTimeTot(d_activeLevel);
                }
                break;
            case AT_FLOOR:
                d_tAtFloorStarted = kb.getCurrentSimTime();
                d_currentLevel = d_activeLevel;
                setDoorTimes(null); // leave this to the update call to handle this

                // Applies the final offset for the last interval so the car and its occupants end
                // up exactly on the floor.
                Vector3d offset = getElevatorOffset(dt);
                updateOccupantLoc(offset);
                updateElevatorPos(offset);

                if (d_pickupActive) {
                    // The doors stay open for at least openDelay. updateDoorsClosed can only push
                    // this time later, never earlier.
                    d_tDoorsClose = kb.getCurrentSimTime() + d_openDelay;
                }

                if (d_dischargeActive) {
                    performDischarge(kb);
                }

            // AT_FLOOR falls through into default, which only breaks, so it adds no further
            // actions.
            default:
                // no start actions
                break;
        } // end begin actions
    }

    private void updateDoorsClosed(KB kb) {
        // Calculate the time of entering vs exit for the second level too, not just the active level
        double tEntered = detectOccEntered(d_activeLevel);
        double tExited = d_activeLevel.pickupNode.getTimeLastPersonExited();
        if (isDoubleDeck()) {
            tEntered = Math.max(tEntered, detectOccEntered(d_levelPairs.getUpperLevel(d_activeLevel)));
            tExited = Math.max(tExited, d_levelPairs.getUpperLevel(d_activeLevel).pickupNode.getTimeLastPersonExited());
        }

        // The doors close only after the last person entered/exited, not before.
        double tLastAction = Math.max(tEntered, tExited);

        // This is to make sure there is a small delay between entry events and door close.
        // tDoorsClose should be the latest door close time.
        d_tDoorsClose = Math.max(d_tDoorsClose, tLastAction + d_closeDelay);

        double tEntering = detectOccEntering(kb);
        d_tDoorsClose = Math.max(d_tDoorsClose, tEntering + d_closeDelay);

        // The capacity here uses the pickup node's area. getNominalLoad uses the traveling node's
        // area and never goes below 1.
        int nominalLoad = KnownFuncs.maxPersons(d_activeLevel.pickupNode.getArea(), d_maxDensity);
        ElevatorUtil.processLevelForPickup(d_activeLevel, nominalLoad);

        {
            ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
            if (upperLevel != d_activeLevel) {
                ElevatorUtil.processLevelForPickup(upperLevel, nominalLoad);
            }
        }
    }
    
    private void updateState(KB kb) {
        final double t = kb.getCurrentSimTime();
        double dt = Double.isNaN(d_tLastUpdate) ?
                t : t - d_tLastUpdate;
        
        d_tLastUpdate = t;
 
        switch (d_state) {
            case MOVING_TO_FLOOR:
                if (d_pickupActive) {
                    d_tRemTravel -= dt;
                    Vector3d offset = getElevatorOffset(dt);
                    updateOccupantLoc(offset);
                    updateElevatorPos(offset);

                    if (d_tRemTravel <= 0) {
                        beginState(kb, ElevatorState.AT_FLOOR);
                    }
                } else if (d_dischargeActive) {
                    d_tRemTravel -= dt;
                    Vector3d offset = getElevatorOffset(dt);
                    updateOccupantLoc(offset);
                    updateElevatorPos(offset);

                    if (d_tRemTravel <= 0) {
                        beginState(kb, ElevatorState.AT_FLOOR);
                    }
                }
                
                break;
            case AT_FLOOR:
                if (d_pickupActive) {
                    // Check for discharge request
                    ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
                    boolean dischargeRequested = d_activeLevel.isDischargeRequested()
                            || upperLevel.isDischargeRequested();

                    if (dischargeRequested) {
                        // Discharge was requested, switch to unloading
                        d_pickupActive = false;
                        d_dischargeActive = true;
                    }
                }
                // we have already checked for a discharge request
                if (d_pickupActive) {
                    updateDoorsClosed(kb);

                    // Doors that are due to close send the elevator off to discharge the occupants
                    // it has picked up. The next discharge level is chosen when MOVING_TO_FLOOR
                    // begins.
                    if (theUtil.ge(kb.getCurrentSimTime(), d_tDoorsClose, 1e-06)) {
                        d_dischargeActive = true;
                        d_pickupActive = false;

                        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
                    }
                    break;
                } else if (d_dischargeActive) {
                    // pollDischargeFinished clears the requests as a side effect, so it returns
                    // true at most once for each set of requests.
                    if (pollDischargeFinished(kb, d_currentLevel)) {
                        d_currentLevel.isDischargeLevel = false;
                        if (getCurrentUsage().size() > 0) {
                            // there are agents still on board or waiting
                            updateDoorsClosed(kb);

                            // This re-enters AT_FLOOR, which resets the at-floor start time and
                            // repositions the car by a zero offset. Because d_pickupActive is
                            // already true, it also restarts the door-close timer.
                            if (theUtil.le(kb.getCurrentSimTime(), d_tDoorsClose, 1e-06)) {
                                // doors are not yet due to close ... resume pickup at this floor
                                d_pickupActive = true;
                                d_dischargeActive = false;

                                beginState(kb, ElevatorState.AT_FLOOR);
                            } else {
                                beginState(kb, ElevatorState.MOVING_TO_FLOOR); // move to the next discharge level
                            }
                        } else {
                            beginState(kb, ElevatorState.READY); // no more requests
                        }
                    }
                }
                break;
                
            default:
                break;
        }
    }

    // The discharge is considered finished once no discharge is requested at the
    // given level or its upper level. The requests at both levels are cleared.
    private boolean pollDischargeFinished(KB kb, ElevatorLevel dischargeLevel) {
        // This is read before the clears below, so requests already present on this call still
        // report the discharge as unfinished.
        boolean dischargeRequested = dischargeLevel.isDischargeRequested() ||
                getUpperLevelFor(dischargeLevel).isDischargeRequested();

        dischargeLevel.clearRequestedDischarge();
        getUpperLevelFor(dischargeLevel).clearRequestedDischarge();

        return !dischargeRequested;
    }

    private void updateLevelsInService(KB kb) {
        final double t = kb.getCurrentSimTime();
        
        // The shared empty map is replaced only when a level comes online, so most updates
        // allocate nothing.
        Map<Integer, ElevatorLevel> nowInService = Collections.EMPTY_MAP;
        
        // search for any levels that need to be brought online
        for (ElevatorLevel elevLevel : d_outOfServiceLevels.values()) {
            if (elevLevel.tFirstAvailable <= t) {
                if (nowInService.isEmpty()) {
                    nowInService = new LinkedHashMap<>();
                }
                
                nowInService.put(Integer.valueOf(elevLevel.levelId), elevLevel);
            }
        }

        if (!nowInService.isEmpty()) {
            // Removal happens after the loop, because removing during iteration over the values
            // would throw ConcurrentModificationException.
            d_outOfServiceLevels.keySet().removeAll(nowInService.keySet());
            d_inServiceLevels.putAll(nowInService);
        }
    }

    private void updateElevatorPos(Vector3d offset) {
        // A zero offset skips the update entirely.
        if (offset.length() > 0) {
            // The offset passed in is modified in place to become an absolute position.
            offset.add(d_travelingNode.getAnimOffset());
            // this sets the 'animation xform' of the node, which determines how model geometry is offset for animation
            d_travelingNode.setAnimationXform(offset, d_travelingNode.getAnimRot());
            
            if (isDoubleDeck()) {
                // The upper deck's node is moved along with the car so that both decks animate
                // together.
                ANode upperNode = getUpperLevelFor(getDefaultDischargeLevel()).pickupNode;
                upperNode.setAnimationXform(offset, upperNode.getAnimRot());
            }
        }
    }

    private List<OccAgent> getCurrentUsage() {
        List<OccAgent> occAgents = new ArrayList<>();

        for (ElevatorLevel level : getLevels()) {
            occAgents.addAll(level.pickupNode.getCurrentUsage());
        }

        return occAgents;
    }

    private Vector3d getElevatorOffset(double dt) {
        Vector3d travelVec = ElevatorUtil.getTeleportVector(
                d_currentLevel.pickupNode, d_activeLevel.pickupNode
        );

        double scale = 0;

        if (d_state == ElevatorState.MOVING_TO_FLOOR) {
            // Progress through the trip, measured as elapsed time: total trip time minus the time
            // left, with the time left clamped at zero. For example, a total of 10 s with 4 s left
            // gives 6 s elapsed.
            double intervalTime = getMovingToPickupTime(true) - Math.max(0, d_tRemTravel);
            // The elevator stays at the starting floor for the starting level's closeTime before
            // it begins to move. It stops once the plain travel time has passed after that.
            double timeUntilMove = d_currentLevel.closeTime;
            double timeUntilStop = timeUntilMove + getMovingToPickupTime(false);

            if (intervalTime > timeUntilMove) {
                if (intervalTime < timeUntilStop) {
                    // t1 * t2 reduces to 1 / travelTime, so each update moves the car by dt /
                    // travelTime of the full travel vector. For example, with 8 s of travel and dt
                    // = 0.5, each step covers 1/16 of the distance.
                    double timeMoving = intervalTime - timeUntilMove;
                    double t1 = (timeMoving) / getMovingToPickupTime(false);
                    double t2 = 1 / (timeMoving);
                    scale = t1 * t2 * dt;
                } else if (intervalTime < timeUntilStop + dt) {
                    travelVec = new Vector3d(d_activeLevel.pickupNode.getGeometryBounds().getMin());

                    Tuple3d subVec = d_travelingNode.getGeometryBounds().getMin();
                    // The traveling node's bounds are static, so the applied animation offset is
                    // added to get its current position before taking the difference.
                    subVec.add(d_travelingNode.getAnimOffset());
                    travelVec.sub(subVec);
                    scale = 1;
                }
            }
        }

        travelVec = Util3D.scale(travelVec, scale);
        return travelVec;
    }

    public double getAtFloorStartTime() {
        return d_tAtFloorStarted;
    }
    
    public boolean isLevelInService(int levelId) {
        return d_inServiceLevels.containsKey(Integer.valueOf(levelId));
    }
    
    protected void beginPickup(KB kb, int levelId) {
        assert d_state == ElevatorState.READY;
        assert isLevelInService(levelId);

        ElevatorLevel target = d_inServiceLevels.get(levelId);
        setActiveLevel(getLowerLevelFor(target));
        d_pickupActive = true;
        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
    }
    
    protected void changePickupTo(double currentSimTime, int levelId) {
        assert d_state == ElevatorState.MOVING_TO_FLOOR;
        assert isLevelInService(levelId);

        // Elapsed time of the current trip, measured the same way as in getElevatorOffset.
        double intervalTime = getMovingToPickupTime(true) - Math.max(0, d_tRemTravel);
        double arrivedTime = d_currentLevel.closeTime + getMovingToPickupTime(false);
        // Once the car has finished its moving phase, the request to change the pickup floor is
        // ignored and the current target is kept.
        if (intervalTime > arrivedTime) {
            // exit without update (exception not thrown)
            return;
        }

        d_pickupActive = true;

        ElevatorLevel prevLvl = d_activeLevel;
        ElevatorLevel target = d_inServiceLevels.get(levelId);
        setActiveLevel(getLowerLevelFor(target));
        assert prevLvl != null;

        if (prevLvl == null) {
            return;
        }

        // The remaining time is recomputed against the new target's total trip time, minus the
        // time already spent on this trip.
        setTimesForBeginPickup(currentSimTime, getMovingToPickupTime(true) - intervalTime);
    }

    private void setDoorTimes(ITimeEstimate timeToActiveOpen) {
        ElevatorLevel activeLevel = null;
        ElevatorLevel activeUpper = null;

        // In READY there is no active level, so every level falls through to the default closed
        // estimate.
        if (d_state != ElevatorState.READY) {
            activeLevel = d_activeLevel;
            activeUpper = getUpperLevelFor(activeLevel);

            if (timeToActiveOpen != null) {
                activeLevel.pickupNode.setDoorsClosed(timeToActiveOpen);
                activeUpper.pickupNode.setDoorsClosed(timeToActiveOpen);
            } else {
                // No opening time given: process the active level(s) for pickup
                ElevatorUtil.processLevelForPickup(activeLevel, getNominalLoad());

                if (activeUpper != activeLevel) {
                    ElevatorUtil.processLevelForPickup(activeUpper, getNominalLoad());
                }
            }
        }

        // for each level, set the open/closed status
        for (ElevatorLevel level : getLevels()) {
            if (level != activeLevel && level != activeUpper) {
                // Closed now and until elevator comes back:
                level.pickupNode.setDoorsClosed(ElevatorUtil.getDefaultTimeEstimate(level));
            }
        }
    }
    
    /**
     * Calculates percentage complete as time elapsed / time total.
     * @return percentage of time complete, as a double between 0 and 1.
     */
    protected double getPickupProgress() {
        assert d_state == ElevatorState.MOVING_TO_FLOOR && d_pickupActive;
        final double pickupTime = getMovingToPickupTime(true);
        // This is the fraction of the trip elapsed. For example, 10 s total with 2.5 s left gives
        // 0.75.
        return (pickupTime - d_tRemTravel) / pickupTime;
    }
    
    public double getTimeToRelease() {
        assert isRemTravelConsistent();
        return Math.max(0, d_tRemTravel);
    }
    
    private boolean isRemTravelConsistent() {
        switch (d_state) {
            case READY:
            case AT_FLOOR:
                // After arrival, the remaining time has been counted down to zero or below.
                return d_tRemTravel <= 0;
            case MOVING_TO_FLOOR:
                return d_tRemTravel > 0;
            default:
                return false;
        }
    }
    
    /**
     * Path planning calls this to determine whether doors are 'open' in the latency sense.
     * This is used for estimating an arrival time at the node (which occurs when the doors open)
     * @return true if the doors are considered 'open' at the elevator node.  False otherwise
     */
    public boolean isOpeningForPickup() {
        // note in particular that we are not open when we are at floor,
        // and generally not just before doors open, when loading occupants requested
        return d_state == ElevatorState.MOVING_TO_FLOOR &&
               d_tRemTravel < d_activeLevel.openTime;
    }

    public boolean isOpen() {
        return d_state == ElevatorState.AT_FLOOR;
    }
    
    private double detectOccEntered(ElevatorLevel level) {
         return level.pickupNode.getTimeLastPersonEntered();
    }

    private double detectOccEntering(KB kb) {
        // the idea here is to keep the doors open while people are entering or are queued
        // close to a door into the elevator

        // we can check if there is anyone entering
        if (!d_activeLevel.pickupNode.getEnteringAgents().isEmpty()) {
            return kb.getCurrentSimTime();
        }

        // When the car is full, queued occupants no longer hold the doors open.
        if (!d_activeLevel.pickupNode.hasRoomForOneMore(kb)) {
            // If there is no room, ignore everyone in front of the door
            return Double.NEGATIVE_INFINITY;
        }

        // If there is room, we check for pending agents of every door in the level
        for (ANode door : d_activeLevel.pickupNode.getDoors()) {
            if (door.isInternalDoor() || door.isExitDoor()) continue;
            DoorQueueEstimate dqueue = kb.getPathEstimates().getQueue(door);
            if (dqueue == null) continue;
            DoorDir enterDir = door.doorQueue.getDir(d_activeLevel.pickupNode);
            DoorQueueEstimate.OccQueue queue = dqueue.getQueue(enterDir);
            if (queue.size() == 0) continue; // nobody is up pending for this door into the elevator.
            DoorQueueEstimate.OccDist od = queue.get(0);
            // od is now the first occupant in the queue
            if (od.dist > d_detectEnteringOccDist) continue; // too far away from the door to update
            // Without reactive steering, a nearby first occupant who has no formation leader holds
            // the doors open regardless of queueBegin.
            if (!kb.getParams().reactive_steering && od.occ.getOcc().formationLeader == null) {
                return kb.getCurrentSimTime();
            }
            // A queueBegin of 0 or -1 holds the doors open. Any positive value skips this door.
            int queueBegin = queue.getQueueBegin();
            // A queueBegin value of -1 or 0 counts as the first occupant being at the door.
            if (queueBegin != -1) {
                if (queueBegin > 0) continue; // it's too far to worry about
            }
            // the first occupant is in the queue.
            return kb.getCurrentSimTime();
        }
        return Double.NEGATIVE_INFINITY;
    }
    
    private void updateOccupantLoc(Vector3d elevatorOffset) {
       Consumer<Vector3d> processLevel = offset -> {
           // move all occupants currently using the elevator levels
           for (OccAgent agent : getCurrentUsage()) {
               // we must transform the occupant based on offset
               if (agent.getOcc().xform == null) {
                   agent.getOcc().xform = Util.translateMat(offset.x, offset.y, offset.z);
               }
               else { // will need to concatenate
                   // The result of this xform call is discarded. The concatenation actually
                   // happens through the translation part read back below.
                   Util3D.xform(agent.getOcc().xform, offset); // Transform the vector by the transformation matrix
                   Vector3d transVector = new Vector3d();
                   agent.getOcc().xform.get(transVector); // retrieve the translational part of the transformation matrix
                   transVector.add(offset); // concatenate the offset to the translational part
                   agent.getOcc().xform = Util.translateMat(transVector.x, transVector.y, transVector.z);
               }
           }
       };

        // first we must translate all occupants based on elevator movement
        processLevel.accept(elevatorOffset);
    }
    
    private void performDischarge(KB kb) {
        ANode discharge = d_currentLevel.pickupNode;

        // _TODO we needs to guard or have diff lists for lower/upper 
        // discharges when we need to bypass occupants

        Consumer<ANode> performDischarge = dischargeNode -> {
            // release occupants
            Set<OccAgent> occsToMove = new LinkedHashSet<>(getCurrentUsage());

            for (OccAgent oa : occsToMove) {
                ANode targetNode = dischargeNode;
                // occupants on the upper deck are discharged to the upper level
                if (d_levelPairs.isUpperLevel(oa.getOcc().curNode.getElevatorLevel())) {
                    // This applies only to the current occupant on the upper deck.
                    targetNode = getUpperLevelFor(dischargeNode.getElevatorLevel()).pickupNode;
                }

                // move occupant to correct floor
                Occupant occ = oa.getOcc();

                // The accumulated elevator translation is baked into loc before the xform is
                // dropped, so the occupant keeps their world position.
                if (occ.xform != null) {
                    occ.loc = Util3D.xform(occ.xform, occ.loc);
                    occ.xform = null;
                }

                // find the triangle to use
                occ.tri = kb.getMesh().getTri(occ.loc);
                occ.displayLoc = new TriPoint(occ.tri, occ.loc);

                oa.moveToNode(kb, null, targetNode, kb.getCurrentSimTime());

                PathFollow pathfollow = oa.getPathFollow();

                if (pathfollow != null) {
                    pathfollow.getPathPlanner().setRoom(targetNode, oa);
                }
            }
        };

        performDischarge.accept(discharge);
    }
    
    private double getMovingToPickupTime(boolean total) {
        if (d_currentLevel == d_activeLevel) {
            // When the car is already at the target, the trip consists only of the door-open time
            // and there is no movement phase.
            return total ? d_currentLevel.openTime : 0;
        } else {
            return total ? d_currentLevel.getTravelTimeTot(d_activeLevel) :
                    d_currentLevel.getTravelTime(d_activeLevel);
        }
    }
    
    private void setTimesForBeginPickup(double currentSimTime, double pickupTimeRemaining) {
        double tPickupOpen = currentSimTime + pickupTimeRemaining;
        ITimeEstimate pickupOpenEst = new ITimeEstimate.Specific(tPickupOpen);
        setDoorTimes(pickupOpenEst);
        d_tRemTravel = pickupTimeRemaining;
    }

    public void setFloorPriority(IElevatorSorter prioritySorter) {
        this.d_prioritySorter = prioritySorter;
    }

    public List<Integer> getTopPriorityFloors() {
        return Collections.unmodifiableList(d_prioritySorter.getPriorityFloors());
    }

    public Comparator<ElevatorLevel> getFloorSorter() {
        return d_prioritySorter;
    }

    private void updateLevelPairs() {
        d_levelPairs = new ElevatorLevelPairs();

        if (!isDoubleDeck()) {
            return;
        }

        // If this is a double deck elevator, make a list of the levels into the ElevatorLevelPair class
        ArrayList<ElevatorLevel> levels = new ArrayList<>(getLevels());
        // Sorting by floor height and pairing neighbors makes each even index the lower deck and
        // the next index its upper deck. An odd count would fail at get(i + 1).
        assert levels.size() % 2 == 0; // make sure we have a multiple of two num levels

        levels.sort((l1, l2) -> {
            double z1 = l1.pickupNode.getGeometryBounds().getMinZ();
            double z2 = l2.pickupNode.getGeometryBounds().getMinZ();

            return Double.compare(z1, z2);
        });

        // now grab levels in pairs and insert the lower and upper level into elevator level to elevator level map
        for (int i = 0; i < levels.size(); i += 2) {
            d_levelPairs.put(levels.get(i), levels.get(i + 1));
        }
    }

    public Collection<ElevatorLevel> getInServiceLevels() {
        return d_inServiceLevels.values();
    }

    public Collection<ElevatorLevel> getOutOfServiceLevels() {
        return d_outOfServiceLevels.values();
    }

    public ElevatorType getType() {
        return d_type;
    }

    public IElevatorTimingModel getTimingModel() {
        return d_timingModel;
    }

    /**
     * Returns the last direction (up or down) the elevator was sent in.
     */
    public Direction getLastMovingTravelDir() {
        return lastMovingTravelDir;
    }

    /**
     * lastMovingTravelDir keeps its old value when the new target is the same level or null.
     */
    private void setActiveLevel(ElevatorLevel newActiveLevel) {
        d_activeLevel = newActiveLevel;

        if (d_activeLevel != null && d_currentLevel != null) {
            Direction currentTravelDir = getDirection(d_currentLevel.levelId, d_activeLevel.levelId);
            if (currentTravelDir.moving) {
                lastMovingTravelDir = currentTravelDir;
            }
            assert currentTravelDir != Direction.INDETERMINATE;
        }
    }

    public ElevatorLevel getDefaultDischargeLevel() {
        return getTravelingNode().getElevatorLevel();
    }

    public Direction getDirection(int from, int to) {
        if (from == to) {
            return Direction.SAME;
        }
        ElevatorLevel fromLevel = getLevel(from);
        if (fromLevel == null) {
            return Direction.INDETERMINATE;
        }
        ElevatorLevel toLevel = getLevel(to);
        if (toLevel == null) {
            return Direction.INDETERMINATE;
        }
        // Equal heights with different ids count as UP.
        return fromLevel.pickupNode.getGeometryBounds().getMinZ() <=
                toLevel.pickupNode.getGeometryBounds().getMinZ() ?
                Direction.UP : Direction.DOWN;
    }

    /**
     * Retrieves current next in service level based on direction of movement. If we are not moving, we return the current level.
     */
    public ElevatorLevel getNextInserviceLevel() {
        // With no active level, the direction is SAME, so the current level is returned.
        Direction travelDirection = getDirection(d_currentLevel.levelId,
                d_activeLevel == null ? d_currentLevel.levelId : d_activeLevel.levelId);
        if (!travelDirection.moving) {
            return d_currentLevel;
        }

        // If no level is in service, upper starts at -1 and the get below would throw.
        ArrayList<ElevatorLevel> sortedInServiceLevels = new ArrayList<>(theUtil.filter(d_allLevels, l -> isLevelInService(l.levelId)));
        Tuple3d currentLoc = d_travelingNode.getGeometryBounds().getMin();
        currentLoc.add(d_travelingNode.getAnimOffset());
        final double currentZ = currentLoc.getZ();

        // Standard binary search for the most likely level ...
        int lower = 0;
        int upper = sortedInServiceLevels.size() - 1;
        int mid = upper;
        // The loop stops once the midpoint no longer changes. Lower and upper then bracket the
        // car's current height among the in-service levels, which are kept in levelId order.
        while ((lower + upper) / 2 != mid) {
            mid = (lower + upper) / 2;
            ElevatorLevel level = sortedInServiceLevels.get(mid);
            final double levelZ = level.pickupNode.getGeometryBounds().getMinZ();
            final double diff = levelZ - currentZ; // we want the difference

            // ensure detection of floor
            if (theUtil.ge(diff, 0.0, 1e-06)) {
                // level is above current - target shift to lower limit
                upper = mid;
            } else if (theUtil.le(diff, 0.0, 1e-06)) {
                // level is below current - target shift to upper limit
                lower = mid;
            }
        }

        // Moving up, the next level is the nearest one at or above the car. Moving down, it is the
        // nearest one at or below.
        if (travelDirection.equals(Direction.UP)) {
            return sortedInServiceLevels.get(upper);
        }
        // we know the direction is either up or down (moving)
        if (travelDirection.equals(Direction.DOWN)) {
            return sortedInServiceLevels.get(lower);
        }
        return d_currentLevel;
    }
}
