package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate.DoorToGoalValue;
import inferno.sim.path.Estimate.PointToGoalDist;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.IPathPlanner;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.builder.ToStringBuilder;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class LocallyQuickest implements IPathPlanner, Serializable {
    static final long serialVersionUID = 1L;

    private final IGlobalTarget d_globalTarget;
    private int d_globalTargetChanges = 0;

    private Map<ILocalTarget, TargetInfo> d_localTargetInfo;
    private List<ILocalTarget> d_validLocalTargets;
    private double d_tLastMeshChange;

    private LocalTimeEstimate d_estimator;

    // Targeting info
    private ILocalTarget d_prevBestLocalTarget;
    private LQuickPath d_prevBestLocalTargetPath;

    // Used for generating paths
    private double d_tBestLocalTargetFirstChosen;
    private double d_tBestLocalTargetEvaluated;
    private int d_numEvals;

    // Track room traveled so that large distance traveled from a previous room is not incorrectly counted toward
    // distance traveled in the current room for the purpose of computing exit time estimates.
    private double d_distTravelledLastReset;

    // Record the most recent distance travelled in order to approximate distance travelled when choosing the most recent
    // local target.
    private double d_prevDistTravelled;

    private Predicate<WingedEdge> d_transientEdgeFilter;

    /**
     * The room this is currently planning for.
     */
    protected ANode d_room;
    private Backtrack d_backtrack;

    public LocallyQuickest(OccAgent agent, LocalTimeEstimate estimator, IGlobalTarget target) {
        d_estimator = estimator;
        d_globalTarget = target;
        d_room = null;
        invalidate(agent, true);
        d_tLastMeshChange = 0.0;
        d_transientEdgeFilter = getTransientEdgeFilter(null, Collections.emptySet(), true);
        d_backtrack = new Backtrack();
    }

    private static Predicate<WingedEdge> getTransientEdgeFilter(ANode currRoom, Set<ANode> acceptDoors, boolean filterOnewayDoors) {
        Predicate<WingedEdge> potDangerousEdgeFilter = Predicates.or(
                EdgeFilters.filterDoors(Filters.accept(acceptDoors)),
                EdgeFilters.acceptRoomEdges(currRoom).negate()
                );
        return EdgeFilters.filterDangerous(potDangerousEdgeFilter, filterOnewayDoors);
    }

    public void checkCache(KB kb, OccAgent agent) {
        // The mesh timestamp only grows, so any newer modification clears target caches.
        // d_prevDistTravelled is reset so that distance travelled is measured from this point.
        if (kb.getMesh().dtModified() > d_tLastMeshChange) {
            // Invalidate our memory since a change has occurred in the map mesh
            d_localTargetInfo = null;
            d_validLocalTargets = null;
            d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
            d_globalTarget.invalidate();
            d_tLastMeshChange = kb.getMesh().dtModified();
        }
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
        if (d_room == null) {
            return;
        }

        assert queue.getR1() == d_room || queue.getR2() == d_room;

        // The agent is in one of the door's two rooms, so the destination is the other one. Equal
        // rooms mean the crossing does not change rooms and is ignored.
        ANode destNode = (queue.getR1() == d_room) ? queue.getR2() : queue.getR1();
        if (d_room == destNode) {
            return;
        }

        Point3d crossLoc = queue.getNode().getNearestLocOnDoor(agent.getPos());
        assert crossLoc != null;
        // Falls back to the agent position when assertions are disabled, so backtrack matching
        // still has a location.
        if (crossLoc == null) {
            crossLoc = agent.getPos();
        }

        // Backtrack must see the old d_room and the current target before both are replaced below.
        d_backtrack.update(this, queue, crossLoc, destNode);

        d_room = destNode;
        invalidate(agent, true);
    }

    public void invalidate(OccAgent agent, boolean recalcTargets) {
        d_prevBestLocalTarget = null;
        // With the first-chosen time set to positive infinity and the evaluated time to negative
        // infinity, the next update always requests a path and no target counts as committed.
        d_tBestLocalTargetFirstChosen = Double.POSITIVE_INFINITY;
        d_tBestLocalTargetEvaluated = Double.NEGATIVE_INFINITY;
        d_distTravelledLastReset = agent.getOcc().totalDistanceMeters;
        d_numEvals = 0;
        d_estimator.clearAllMemory();
        if (recalcTargets) {
            d_localTargetInfo = null;
            d_validLocalTargets = null;
            d_globalTargetChanges = 0;
        }
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
        return d_transientEdgeFilter;
    }

    private Predicate<PathChange> getPathPlanningFilter(KB kb, OccAgent agent) {
        // Without a known room, planning is not limited to a single node.
        Predicate<ANode> nodeFilter = (d_room != null) ? Filters.accept(d_room) : Filters.acceptAll(ANode.class);

        Predicate<Tri> triFilter = TriFilters.rejectClosed(nodeFilter);
        
        return agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.LOCAL);
    }

    private boolean isCurrTarget(ILocalTarget target) {
        return target.equals(d_prevBestLocalTarget);
    }

    private void evalLocalPath(KB kb, OccAgent agent, ILocalTarget localTarget, TargetEval eval, boolean updateCurrTargetPath, Map<ILocalTarget, LQuickPath> paths) {
        // A target is planned at most once per evaluation. The paths map also serves as a memo,
        // and a null value is remembered as unreachable.
        if (paths.containsKey(localTarget)) {
            return;
        }

        LQuickPath path;
        boolean isCurrTarget = isCurrTarget(localTarget);
        // The cached path of the current target is reused unless a refresh is requested or no
        // cached path exists. Other targets are always planned afresh.
        if (!isCurrTarget || updateCurrTargetPath || d_prevBestLocalTargetPath == null) {
            path = getLocalPath(kb, agent, localTarget);
        } else {
            path = d_prevBestLocalTargetPath;
        }
        paths.put(localTarget, path);

        if (path == null) {
            // An unreachable target gets infinite length and infinite tail, so hasPath() becomes
            // false and it sorts last by tail distance.
            eval.setPathLength(Double.POSITIVE_INFINITY, TargetEval.infiniteTailDist());
        } else {
            eval.setPathLength(path.getLocalLength(),
                    (path.tailDist != null) ? path.tailDist : TargetEval.irrelevantTailDist());
        }
    }

    private LQuickPath getLocalPath(KB kb, OccAgent agent, ILocalTarget localTarget) {
        TargetInfo ti = d_localTargetInfo.get(localTarget);
        LQuickPath path = localTarget.getLocalPath(kb, agent, getPathPlanningFilter(kb, agent), ti.target, ti.tailInfo);
        return path;
    }

    /**
     * Returns the reachable targets whose minimum tail distance is shorter than `tailLengthFilter` and which have at
     * least one tail distance accepted by `targetFilter`.
     *
     * Targets for which `targetFilter` rejects only some of the tail distances get their stored tail information
     * replaced by the accepted tail distances.
     *
     * @param potentialTargets The collection of targets that should be checked.
     * @param tailLengthFilter Targets whose minimum tail distance is not shorter than this value are skipped.
     * @param targetFilter Filter on pairs of target information and tail distance.  Tail distances which are rejected
     *     are removed from the target's tail information.
     * @param kb The simulation's knowledge base.
     * @param agent The agent that is currently being evaluated.
     * @param reachableTargets A searchable index of the ability to get a path to each target.  This map will be updated
     *     with the reachability of targets that have not been updated previously in the scan.  Valid indices in
     *     `reachableTargets` are:
     *       - `null`: There was no path to the target.
     *       - non-`null`: There is a path to the target.
     *   Targets which are not in `reachableTargets` at the time of calling will be evaluated for reachability.
     * @return A collection of reachable targets with minimum tail distances shorter than `tailLengthFilter` and
     *    with tail distances matching the `targetFilter` predicate.
     */
    private List<ILocalTarget> getValidLocalTargets(
            Collection<ILocalTarget> potentialTargets,
            double tailLengthFilter,
            Predicate<Pair<TargetInfo, PointToGoalDist>> targetFilter,
            KB kb, OccAgent agent,
            Map<ILocalTarget, LQuickPath> reachableTargets) {
        List<ILocalTarget> validTargets = new ArrayList<>();
        for (ILocalTarget target : potentialTargets) {
            TargetInfo ti = d_localTargetInfo.get(target);
            double bestExitDist = ti.tailInfo.minDist.dist;
            // Targets are skipped when the minimum tail is not strictly shorter than the limit.
            // With positive infinity, only targets whose minimum tail is itself infinite are
            // skipped.
            if (tailLengthFilter <= bestExitDist) {
                continue;
            }

            DoorToGoalValue tailInfo = ti.tailInfo;
            List<PointToGoalDist> allowedDists = new ArrayList<>(tailInfo.dists.size());
            for (PointToGoalDist tdist : tailInfo.dists) {
                if (targetFilter.test(new Pair<TargetInfo, PointToGoalDist>(ti, tdist))) {
                    allowedDists.add(tdist);
                }
            }
            if (allowedDists.isEmpty()) {
                continue;
            }
            // Only when some tail distances were rejected is a narrowed TargetInfo stored. It
            // replaces the map entry, and the previous eval is discarded with it.
            if (allowedDists.size() != tailInfo.dists.size()) {
                tailInfo = new DoorToGoalValue(tailInfo.door1, tailInfo.goal, true, allowedDists);
                ti = new TargetInfo(ti.ltarget, ti.target, tailInfo);
                // Update target with filtered tail distance information
                d_localTargetInfo.put(target, ti);
            }
            // A reachability result already in the map is reused, so repeated scans (for example,
            // after backtrack clearing) do not plan again.
            if (!reachableTargets.containsKey(target)) {
                LQuickPath path = getLocalPath(kb, agent, target);
                reachableTargets.put(target, path);
            }
            if (reachableTargets.get(target) == null) {
                continue;
            }
            validTargets.add(target);
        }
        return validTargets;
    }

    @Override
    public boolean update(KB kb, OccAgent agent, boolean forceNewPath) {
        int globalTargetChanges = (d_globalTarget.isStatic(kb) ? 0 : d_globalTarget.update(kb, agent));
        // Flags are OR-ed in, so changes seen over several update calls all reach the next
        // getPath, which reads and resets the accumulated mask.
        d_globalTargetChanges |= globalTargetChanges;
        // Bit 1 of the change mask means the local targets are no longer valid, so all target
        // memory is dropped. Bit 2 (target moved) is kept in d_globalTargetChanges and consumed by
        // getPath.
        if (theUtil.testAny(globalTargetChanges, 1)) {
            // Previous local targets are no longer valid
            invalidate(agent, true);
        }
        // With no current target there is nothing to keep following, so a new path is always
        // requested.
        if (d_prevBestLocalTarget == null || forceNewPath) {
            return true;
        }

        double minRepathDT = kb.getParams().min_repath_dt;
        double evalDT;
        // The delay is scaled by the agent's real-time modifier only right after the first
        // evaluation of a newly chosen target. After that the plain minimum repath interval
        // applies.
        if (d_numEvals == 1) {
            evalDT = agent.d_realTimeModifier * minRepathDT;
        } else {
            evalDT = minRepathDT;
        }

        double tNextEval = d_tBestLocalTargetEvaluated + evalDT;
        // Repath once the current time reaches the last evaluation time plus evalDT, with 1e-6
        // tolerance. Because invalidate sets d_tBestLocalTargetEvaluated to negative infinity, an
        // invalidated planner always asks for a new path.
        return theUtil.ge(kb.getCurrentSimTime(), tNextEval, 0.000001);
    }

    private void getTargetsInRoom(KB kb, OccAgent agent, ANode room, Set<ILocalTarget> targets) {
        // Add every non-internal door in the current room as a target
        for (ANode door : room.getDoors()) {
            if (door.isInternalDoor()) {
                continue;
            }

            targets.add(new LocalDoorTarget(door));
        }

        // Add the local targets provided by the global target
        Collection<? extends ILocalTarget> ltargets = d_globalTarget.getLocalTargets(kb, agent, room);
        targets.addAll(ltargets);

        // Add the doors out of each transport level's pickup node as discharge targets
        for (ElevatorLevel level : kb.getElevatorModel().getTransportLevels(room.getElevatorLevel())) {
            for (ANode dischargeDoor : level.pickupNode.getDoorsOutOfRoom()) {
                targets.add(new LocalDoorTarget(dischargeDoor, true));
            }
        }
    }

    @Override
    public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath) {
        Occupant occ = agent.getOcc();
        int globalTargetChanges = d_globalTargetChanges;
        d_globalTargetChanges = 0;
        double t = kb.getCurrentSimTime();

        // Record this evaluation
        d_numEvals++;
        d_tBestLocalTargetEvaluated = t;

        checkCache(kb, agent);

        if (d_room == null) {
            d_room = occ.curNode;
        } else if (occ.curNode != d_room) {
            // The room changed without doorCrossed being called, so all memory, including
            // backtrack matching, is reset for the new room.
            System.err.printf("[0x9823ba] Occupant, %s, trying to get locally quickest path in wrong room.  Expected room %s, got room %s%nClearing backtrack prevention.%n", agent.getOcc().name, d_room, occ.curNode);
            d_room = occ.curNode;
            invalidate(agent, true);
        }

        assert d_room != null;
        if (d_room == null) {
            System.err.printf("[0x8b0xfe] Occupant %s has null room%n", occ.name);
            return null;
        }

        // A moved global target makes all local target information stale
        boolean gtargetMoved = theUtil.testAny(globalTargetChanges, 2);
        if (gtargetMoved) {
            d_localTargetInfo = null;
            d_prevBestLocalTargetPath = null;
            d_validLocalTargets = null;
        }

        Set<ILocalTarget> targets = Collections.emptySet();
        // Targets are only collected when one of the caches must be rebuilt; otherwise the empty
        // set is left unused.
        if (d_localTargetInfo == null || d_validLocalTargets == null) {
            targets = new LinkedHashSet<>();
            getTargetsInRoom(kb, agent, d_room, targets);
        }

        if (d_localTargetInfo == null) {
            assert d_globalTarget != null;
            d_localTargetInfo = getLocalTargetEstimates(kb, agent, targets, d_globalTarget, occ.curNode, false);
        }

        if (d_validLocalTargets == null) {
            Map<ILocalTarget, LQuickPath> validLocalTargetPaths = new HashMap<>();
            List<ILocalTarget> validLocalTargets = Collections.emptyList();
            // The loop calls clearBacktrack(false) repeatedly, which first drops the visited rooms
            // and then the used doors, until some target survives or the filter accepts
            // everything. It ends because each pass empties one set, and once both are empty
            // getFilter returns accept-all.
            while (true) {
                Predicate<Pair<TargetInfo, PointToGoalDist>> backtrackFilter = d_backtrack.getFilter(d_room);
                validLocalTargets = getValidLocalTargets(
                        targets,
                        Double.POSITIVE_INFINITY,
                        backtrackFilter,
                        kb,
                        agent,
                        validLocalTargetPaths);

                // There is no reason to clear backtrack if it has no effect on filter
                if (!validLocalTargets.isEmpty() || Predicates.alwaysTrue(backtrackFilter)) {
                    break;
                }

                // Clear backtrack prevention information to see if excluding this information would result in valid
                // targets
                clearBacktrack(false);
            }
            d_validLocalTargets = validLocalTargets;

            // For performance, remove targets from `d_localTargetInfo` which will never be used
            d_localTargetInfo.keySet().retainAll(validLocalTargets);

            // Check if current best target is still valid
            if (d_prevBestLocalTarget != null) {
                if (!d_validLocalTargets.contains(d_prevBestLocalTarget)) {
                    // Current target is not valid, so clear all planning information
                    invalidate(agent, false);
                } else {
                    // Path memory from evaluation in `getValidLocalTargets()`
                    d_prevBestLocalTargetPath = validLocalTargetPaths.get(d_prevBestLocalTarget);
                }
            }

            // Update the local targets associated with the tail for each target
            for (Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet()) {
                ILocalTarget target = entry.getKey();
                TargetInfo info = entry.getValue();
                Map<PointToGoalDist, Collection<ILocalTarget>> localTailTargets = getLocalTargetsOnTails(target, info, d_validLocalTargets);
                localTailTargets.entrySet().forEach(lttEntry -> info.addLocalTailTargets(lttEntry.getKey(), lttEntry.getValue()));
            }

            // Runs after the door-based tail links so that elevator links are added on top of them
            // rather than replaced.
            updateTailDataForLocalElevatorDoors(d_localTargetInfo, kb.getElevatorModel());

            // Give targets preliminary path length values from the paths found above
            initEvals(d_validLocalTargets, validLocalTargetPaths, d_localTargetInfo);

            // Reset distance travelled
            d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
        }

        LQuickPath result = null;
        if (!d_validLocalTargets.isEmpty()) {
            // Get best local door/goal pair
            BestTarget bestDoorAndPath = getBestTarget(kb, agent, forceNewPath);
            if (bestDoorAndPath != null) {
                // The first-chosen time is reset only when the target changes, so the delay
                // estimate can tell how long the agent has committed to its current target.
                if (!isCurrTarget(bestDoorAndPath.target)) {
                    d_prevBestLocalTarget = bestDoorAndPath.target;
                    d_tBestLocalTargetFirstChosen = kb.getCurrentSimTime();
                }

                // Copy new path eval information
                for (Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet()) {
                    TargetEval eval = bestDoorAndPath.targetEvals.get(entry.getKey());
                    if (eval == null) {
                        continue;
                    }

                    entry.getValue().eval = eval;
                }

                result = bestDoorAndPath.path;
                d_prevBestLocalTargetPath = result;
            } else if (d_prevBestLocalTarget != null) {
                invalidate(agent, true);
            }
        }

        IPath resultPath = null;
        Set<ANode> pathDoors;
        if (result == null) {
            pathDoors = Collections.emptySet();
        } else {
            resultPath = result.path;
            pathDoors = new IdentityHashSet<>();
            for (TriEdge te : result.edges) {
                if (te.edge.isDoor()) {
                    pathDoors.add(te.edge.getDoorNode());
                }
            }
        }

        // Doors on the chosen path are exempt from the dangerous-edge filter, so the agent can
        // still pass through them. Doors outside the current room are also exempt.
        d_transientEdgeFilter = getTransientEdgeFilter(d_room, pathDoors, agent.getOcc().obeyOnewayDoors);
        d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
        if (agent.isSelected()) {
            kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETINFO", (Serializable)d_localTargetInfo);
        }

        return resultPath;
    }

    @Override
    public IStatus getStatus(KB kb, OccAgent agent) {
        return null;
    }

    /**
     * Get the estimated delay (e.g. queueing) for `agent` at the local target `target`.
     */
    private double getLocalDelayEstimate(
            KB kb, OccAgent agent,
            ILocalTarget target,
            double localDist,
            DoubleSupplier getTransportFinishedDelay) {
        double tTargetChosen = isCurrTarget(target) ? d_tBestLocalTargetFirstChosen : Double.POSITIVE_INFINITY;
        return target.getLocalDelayEstimate(kb, agent, d_estimator,
                tTargetChosen, localDist, d_localTargetInfo.get(target).tailInfo,
                getTransportFinishedDelay);
    }

    private double getLocalTravelTimeEstimate(KB kb, OccAgent agent, ILocalTarget target, double localDist) {
        return target.getLocalTravelTimeEstimate(kb, agent, d_estimator, localDist);
    }

    private DoorDir getLocalDoorDirection(LocalDoorTarget target) {
        ANode localDoor = target.door;
        DoorToGoalValue val = d_localTargetInfo.get(target).tailInfo;
        DoorDir dir = val.getDir(localDoor);
        assert dir != null;
        return dir;
    }

    private LocalTimeEstimateVal getLocalTimeEstimate(KB kb, OccAgent agent, ILocalTarget localTarget, TargetEval eval, Predicate<ILocalTarget> queueEvalFilter, Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstKnownDistMap,
            DoubleSupplier getTransportFinishedDelay) {
        LocalTimeEstimateVal timeEst = localTimeEstKnownDistMap.get(localTarget);
        if (timeEst != null) {
            return timeEst;
        }

        double localDist = eval.pathLenEst;
        if (Double.isInfinite(localDist)) {
            timeEst = new LocalTimeEstimateVal(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
            localTimeEstKnownDistMap.put(localTarget, timeEst);
            return timeEst;
        }

        double queueTime;
        if (queueEvalFilter.test(localTarget)) {
            queueTime = getLocalDelayEstimate(kb, agent, localTarget, localDist, getTransportFinishedDelay);
            eval.tLastEvaluated = kb.getCurrentSimTime();
            eval.queueTimeLastKnown = queueTime;
        } else {
            queueTime = eval.queueTimeLastKnown;
        }

        double travelTime = getLocalTravelTimeEstimate(kb, agent, localTarget, localDist);

        LocalTimeEstimateVal localTimeEst = new LocalTimeEstimateVal(queueTime, travelTime);
        localTimeEstKnownDistMap.put(localTarget, localTimeEst);
        return localTimeEst;
    }

    private ILocalTarget getLowestCostTarget(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets, Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstKnownDistMap, List<ILocalTarget> betterThanPrev) {
        TargetCostComparer prevDoorCost = null;
        List<TargetCostComparer> targetCosts = new ArrayList<>();
        double distTravelledInRoom = agent.getOcc().totalDistanceMeters - d_distTravelledLastReset;

        for (ILocalTarget localTarget : targets) {
            TargetEval teval = targetEvals.get(localTarget);
            double localDist = teval.pathLenEst;
            // Treat targets within the agent's radius as already reached
            if (localDist < agent.getGeometryRadius()) {
                localDist = 0;
            }

            LocalTimeEstimateVal localTimeEst = localTimeEstKnownDistMap.get(localTarget);

            // Adjust estimate if the current target is being evaluated
            if (isCurrTarget(localTarget)) {
                // The time needed to stop is taken off the current target's travel time, clamped
                // at 0, so that a moving agent is not penalised for keeping its heading.
                double stopTime = OccAgent.calcStopTime(agent.getVel().length(), agent.getMaxStopAccel(kb));
                localTimeEst = new LocalTimeEstimateVal(
                        localTimeEst.getLocalTimeEstimate().v1,
                        Math.max(0.0, localTimeEst.getLocalTimeEstimate().v2 - stopTime));
            }

            ANode curNode = agent.getOcc().curNode;
            // Elevator doors reached from outside an elevator: only the walk to the elevator is counted, and the
            // transport door estimate keeps the previous travel time without queue time
            if (localTarget instanceof LocalDoorTarget
                  && ((LocalDoorTarget)localTarget).door.isElevatorDoor()
                  && curNode.getElevatorLevel() == null) {
                ANode adjNode = ((LocalDoorTarget)localTarget).door.doorQueue.getAdjNode(curNode);

                if (adjNode != null && adjNode.getElevatorLevel() != null) {
                    // it's a door (target) to an elevator. check that we can wait for the elevator
                    if (agent.getOcc().elevatorWaitTime.canWait()) {
                        double travelToElevatorTime = d_estimator.getTravelTime(kb, agent, localDist);

                        // The default estimate becomes only the walk to the elevator. The previous
                        // travel time moves to the TRANSPORT_DOOR estimate with queue 0, and
                        // compareTo selects it for transport doors.
                        localTimeEst = new LocalTimeEstimateVal(
                                0,
                                Math.max(0, travelToElevatorTime), // have to walk to the queue first
                                Collections.singletonMap(AdditionalTimeEstType.TRANSPORT_DOOR, new Pair<>(
                                        0.0,
                                        localTimeEst.getLocalTimeEstimate().v2)));
                    }
                }
            }

            // The bits combine so that a larger value wins ties. For example, a previous best
            // target with no tail targets gets 0x1|0x2 = 3 and beats a plain global target at 0x4
            // only if it is itself also the global target. Otherwise 4 > 3.
            int priority = 0;
            final int IS_PREV_BEST = 0x1;
            final int IS_DIRECT = 0x2;
            final int IS_TARGET = 0x4;

            /* Give previous target preference if it has the same cost */
            if (isCurrTarget(localTarget)) {
                priority |= IS_PREV_BEST;
            }

            // Direct targets have no other local targets on their tail
            if (d_localTargetInfo.get(localTarget).getLocalTailTargets(teval.tailDist).isEmpty()) {
                priority |= IS_DIRECT;
            }
            if (isGlobalTarget(localTarget)) {
                priority |= IS_TARGET;
            }

            TargetCostComparer dc = new TargetCostComparer(kb, agent, localTarget, priority, distTravelledInRoom, localDist, localTimeEst, teval);
            targetCosts.add(dc);
            // Used below to list the targets that beat the current target.
            if (prevDoorCost == null && localTarget.equals(d_prevBestLocalTarget)) {
                prevDoorCost = dc;
            }

            if (KB.DEBUG_PATHS && agent.isSelected()) {
                System.out.printf("%s's location through %s:%n", agent.getOcc().name, localTarget != null ? localTarget.toString() : null);
            }
        }

        // Sort TargetCostComparer list by tail distance, shortest first
        Collections.sort(targetCosts, new Comparator<TargetCostComparer>() {
            @Override
            public int compare(TargetCostComparer o1, TargetCostComparer o2) {
                return Double.compare(o1.targetEval.getTailDist(), o2.targetEval.getTailDist());
            }
        });

        if (agent.isSelected()) {
            kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETCOSTS", (Serializable)targetCosts);
        }
        // targetCosts is sorted by ascending tail distance, so the scan starts from the longest
        // tail and walks toward the shortest. A later entry replaces the current best only when it
        // compares strictly lower, so the shorter tail wins when costs tie and the priority rule
        // does not decide. An empty target list would throw here; the only caller returns early
        // for a single target and asserts a non-empty collection.
        TargetCostComparer bestTarget = targetCosts.get(targetCosts.size()-1);
        for (int m = targetCosts.size()-2; m >= 0; --m) {
            TargetCostComparer dc = targetCosts.get(m);

            int compare = dc.compareTo(kb, agent, d_prevBestLocalTarget, bestTarget);
            if (compare < 0) {
                bestTarget = dc;
            }
        }

        if (betterThanPrev != null && d_prevBestLocalTarget != null) {
            // Collect all targets which compare better than the previous best target
            if (!bestTarget.target.equals(d_prevBestLocalTarget)) {
                assert prevDoorCost != null;
                for (TargetCostComparer dc : targetCosts) {
                    if (dc != prevDoorCost && dc.compareTo(kb, agent, d_prevBestLocalTarget, prevDoorCost) < 0) {
                        betterThanPrev.add(dc.target);
                    }
                }
                assert !betterThanPrev.isEmpty();
            }
        }

        return bestTarget.target;
    }

    public static class TargetCostComparer {
        public final ILocalTarget target;
        public final double distTravelled;
        public final LocalTimeEstimateVal localTimeEst;
        public final double localDist;
        public final int priority;
        public final TargetEval targetEval;

        public TargetCostComparer(KB kb, OccAgent agent, ILocalTarget target, int priority, double distTravelled, double localDist, LocalTimeEstimateVal localTimeEst, TargetEval targetEval) {
            this.target = target;
            this.distTravelled = distTravelled;
            this.priority = priority;
            this.localTimeEst = localTimeEst;
            this.localDist = localDist;
            this.targetEval = targetEval;
        }

        public int compareTo(KB kb, OccAgent agent, ILocalTarget currTarget, TargetCostComparer o) {
            AdditionalTimeEstType type1 = LocalTimeEstimateVal.getTimeEstTypeFor(agent, this.target);
            AdditionalTimeEstType type2 = LocalTimeEstimateVal.getTimeEstTypeFor(agent, o.target);
            Pair<Double, Double> timeEst1 = this.localTimeEst.getLocalTimeEstimate(type1);
            Pair<Double, Double> timeEst2 = o.localTimeEst.getLocalTimeEstimate(type2);
            double queueTime1 = timeEst1.v1;
            double queueTime2 = timeEst2.v1;
            double cost1 = LocalDoorCosts.getCost(kb, agent, (this.target.equals(currTarget)), this.distTravelled, queueTime1, timeEst1.v2, this.targetEval);
            double cost2 = LocalDoorCosts.getCost(kb, agent, (o.target.equals(currTarget)), o.distTravelled, queueTime2, timeEst2.v2, o.targetEval);

            // Two infinite costs are treated as tied so that the priority and distance tie-break
            // can still choose between unreachable targets.
            if (!theUtil.eq(cost1, cost2, 1e-6)
                    && !(Double.isInfinite(cost1) && Double.isInfinite(cost2))) {
                return cost2 < cost1 ? 1 : -1;
            }

            // Costs within 1e-6 of each other, or both infinite, count as equal. Ties are then
            // broken by the priority bits, and at equal priority by the shorter local distance.
            // Equal distances return -1, so the receiver wins, which makes this comparison
            // asymmetric on full ties.
            if (priority > o.priority || (priority == o.priority && !(o.localDist < this.localDist))) { // higher priority first and then nearest
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public String toString() {
            return target.toString();
        }
    }

    /**
     * Return the simulation time at which the queue estimate of a local target should next be re-evaluated.
     */
    private double getNextQueueEvalTime(KB kb, OccAgent agent, ILocalTarget localDoor, Vector3d prevBestDoorDir, double tLastEvaluated) {
        // With no previous direction, or for the current target itself, the queue is re-evaluated
        // every time.
        if (prevBestDoorDir == null || localDoor.equals(this.d_prevBestLocalTarget)) {
            return kb.getCurrentSimTime();
        }

        Vector3d naiveTargetVec = localDoor.getNaiveDistanceVec(kb, agent, d_room);
        Util.safeNormalize(naiveTargetVec, 1e-9);

        // Targets in roughly the same direction as the current best target are always re-evaluated
        if (prevBestDoorDir.dot(naiveTargetVec) >= 0) {
            return kb.getCurrentSimTime();
        }

        // Scale the re-evaluation interval by the agent's recent speed
        double minRepathDT = kb.getParams().min_repath_dt;
        double maxRepathDT = kb.getParams().max_repath_dt;

        double avgTime = kb.getParams().local_speed_avg_time;
        double speed = agent.getAverageSpeedAlongPath(kb, avgTime);
        // The fraction is the recent speed over max speed. For example, with min 1 s, max 5 s and
        // half speed, lerp gives an interval of 3 s. At speeds beyond max velocity the fraction
        // exceeds 1.
        double speedFrac = speed / agent.getOcc().maxVel;

        double evalDT = theUtil.lerp(minRepathDT, maxRepathDT, speedFrac);

        return tLastEvaluated + evalDT;
    }

    private Vector3d getNaiveDir(KB kb, OccAgent agent, ILocalTarget target) {
        Vector3d vec = target.getNaiveDistanceVec(kb, agent, d_room);
        Util.safeNormalize(vec, 1e-9);
        return vec;
    }

    /**
     * Compute initial estimates and paths to local targets.
     *
     * @param targetEvals Output map for target evaluations
     * @param paths Output (partial) map for computed paths between these targets.
     */
    private List<ILocalTarget> getInitialTestTargets(KB kb, OccAgent agent, boolean updateCurrDoorPath,
            double distTravelled, Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget, LQuickPath> paths) {

        for (ILocalTarget target : this.d_validLocalTargets) {
            TargetInfo ti = d_localTargetInfo.get(target);

            // Start from the last evaluation and update the distance estimate
            TargetEval eval = ti.eval.clone();
            targetEvals.put(target, eval);

            Vector3d naiveTargetVec = target.getNaiveDistanceVec(kb, agent, d_room);
            double naiveTargetDist = Util.safeNormalize(naiveTargetVec, 1e-9);
            // The straight-line distance is a lower bound. The previous estimate is shortened by
            // the distance walked, but never below that bound. For example, a 10 m estimate with 3
            // m walked and a 5 m direct distance gives 7 m.
            eval.updatePathLenEst(naiveTargetDist, distTravelled);
        }

        return getTestTargets(kb, agent, this.d_validLocalTargets, updateCurrDoorPath, /*precisePathLens=*/false, targetEvals, paths);
    }

    private List<ILocalTarget> getTestTargets(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets,
                boolean updateCurrDoorPath, boolean precisePathLens,
                Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget, LQuickPath> paths) {

        // Breadth-first walk: every reachable target also pulls in the local targets on its tail.
        // closedTargets keeps each target to one visit, even when tails form cycles.
        final Deque<ILocalTarget> targetStack = new ArrayDeque<>(targets);
        final Set<ILocalTarget> closedTargets = new HashSet<>(targetStack);
        final List<ILocalTarget> testTargets = new ArrayList<>();

        while (!targetStack.isEmpty()) {
            ILocalTarget target = targetStack.removeFirst();
            TargetEval eval = targetEvals.get(target);

            // Paths are always computed for the current target. When precise lengths are
            // requested, they are also computed for targets whose estimate is not yet exact.
            if (target.equals(this.d_prevBestLocalTarget) || (precisePathLens && !eval.isLenEstExact())) {
                evalLocalPath(kb, agent, target, eval, updateCurrDoorPath, paths);
            }

            if (eval.hasPath()) {
                testTargets.add(target);

                TargetInfo ti = d_localTargetInfo.get(target);
                for (ILocalTarget tailTarget : ti.getLocalTailTargets(eval.tailDist)) {
                    if (closedTargets.add(tailTarget)) {
                        targetStack.addLast(tailTarget);
                    }
                }
            }
        }

        return testTargets;
    }

    private double calcTransportFinishedDelay(KB kb, OccAgent agent) {
        // If the agent is in an open elevator, return the longest time needed to discharge it
        if (!agent.getOcc().curNode.isTransportNode()) { return 0.0; }
        Elevator elev = agent.getOcc().curNode.getElevatorLevel().getElevator();
        if (!elev.isOpen()) { return 0.0; }
        double maxDischargeTime = 0.0;
        ElevatorLevel dischargeLevel = elev.getCurrentLevel();
        for (ANode door : dischargeLevel.pickupNode.getDoors()) {
            DoorDir exitDir = door.doorQueue.getDir(dischargeLevel.pickupNode).opposite();
            double dischargeTime = d_estimator.getEmptyTime(kb, door, exitDir);
            if (dischargeTime > maxDischargeTime) {
                maxDischargeTime = dischargeTime;
            }
        }
        return maxDischargeTime;
    }

    private BestTarget getBestTarget(KB kb, OccAgent agent, boolean updateCurrTargetPath) {
        double distTravelled = agent.getOcc().totalDistanceMeters - d_prevDistTravelled;
        // Movement under 1 mm does not count as a new location, which avoids replanning the
        // current path because of numeric jitter.
        boolean newLoc = distTravelled > 0.001;
        updateCurrTargetPath |= newLoc;

        Map<ILocalTarget, LQuickPath> paths = new HashMap<>();
        Map<ILocalTarget, TargetEval> targetEvals = new HashMap<>();

        List<ILocalTarget> testTargets = getInitialTestTargets(
            kb, agent, updateCurrTargetPath,
            distTravelled, targetEvals, paths);

        // Targets are only chosen when some exist and the current target, if any, still has a
        // computed path.
        if (!testTargets.isEmpty() && (this.d_prevBestLocalTarget == null || paths.get(this.d_prevBestLocalTarget) != null)) {
            Vector3d prevBestDoorDir = this.d_prevBestLocalTarget != null ? getNaiveDir(kb, agent, this.d_prevBestLocalTarget) : null;

            Set<ILocalTarget> queueUpdateTargets = new IdentityHashSet<>();
            for (ILocalTarget localTarget : testTargets) {
                TargetEval eval = targetEvals.get(localTarget);
                double tNextEval = getNextQueueEvalTime(kb, agent, localTarget, prevBestDoorDir, eval.tLastEvaluated);
                // Queue estimates are refreshed only for targets whose next re-evaluation time has
                // come. The others reuse queueTimeLastKnown.
                if (theUtil.ge(kb.getCurrentSimTime(), tNextEval, 0.000001)) {
                    queueUpdateTargets.add(localTarget);
                }
            }

            Predicate<ILocalTarget> queueUpdateFilter = Filters.accept(queueUpdateTargets);

            // The discharge delay is computed at most once per call and shared by every target.
            CachedValue<Double> cachedTransportFinishDelay = new CachedValue<>();
            DoubleSupplier getTransportFinishedDelay = () -> {
                return cachedTransportFinishDelay.unsafeGet(() -> calcTransportFinishedDelay(kb, agent));
            };

            List<ILocalTarget> betterThanPrev = new ArrayList<>();
            ILocalTarget best = getBestTarget(kb, agent, testTargets, true, targetEvals, queueUpdateFilter, betterThanPrev,
                    getTransportFinishedDelay);

            // If the best target is not the previous one, re-evaluate the targets that beat the previous target
            // together with it, using precise path lengths and fresh queue estimates
            if (this.d_prevBestLocalTarget != null
                    && (best == null || !isCurrTarget(best))) {
                assert !betterThanPrev.isEmpty();

                betterThanPrev.add(this.d_prevBestLocalTarget);

                testTargets = getTestTargets(kb, agent, betterThanPrev, updateCurrTargetPath, /*precisePathLens=*/true,
                    targetEvals, paths);
                assert !testTargets.isEmpty();

                // The second round refreshes all queue estimates, since only a few targets remain.
                queueUpdateFilter = Predicates.alwaysTrue();
                best = getBestTarget(kb, agent, testTargets, false, targetEvals, queueUpdateFilter, null,
                    getTransportFinishedDelay);
            }

            if (best == null) {
                return null;
            }

            // Ensure the path to 'best' is in 'paths'
            evalLocalPath(kb, agent, best, targetEvals.get(best), updateCurrTargetPath, paths);
            assert paths.containsKey(best);
            LQuickPath path = paths.get(best);
            if (path == null) {
                return null;
            }

            if (agent.isSelected()) {
                kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_BEST", (Serializable)best);
                kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETEVALS", (Serializable)targetEvals);
            }

            return new BestTarget(best, path, targetEvals);
        }

        return null;
    }

    /**
     * @param queueEvalFilter Change the queue estimates for all targets which match this filter.  All other estimates of these targets will be the same _AND_ _MUST_ be correct.
     */
    private ILocalTarget getBestTarget(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets, boolean isAllTargets, Map<ILocalTarget, TargetEval> targetEvals, Predicate<ILocalTarget> queueEvalFilter, List<ILocalTarget> betterThanPrev, DoubleSupplier getTransportFinishedDelay) {
        assert !targets.isEmpty();
        // A single target needs no comparison
        if (targets.size() == 1) {
            ILocalTarget onlyTarget = targets.iterator().next();
            return onlyTarget;
        }

        // Count the targets without flow (infinite queue time)
        int flowRateCount = 0;

        Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstMap = new HashMap<>();
        for (ILocalTarget target : targets) {
            LocalTimeEstimateVal est = getLocalTimeEstimate(kb, agent, target, targetEvals.get(target), queueEvalFilter, localTimeEstMap, getTransportFinishedDelay);

            if (Double.isInfinite(est.getLocalTimeEstimate().v1)) {
                ++flowRateCount;
            }
        }

        if (isAllTargets) {
            // When every target reports an infinite queue time, the estimator memory is cleared
            // before the estimates are updated.
            if (flowRateCount == targets.size()) {
                d_estimator.clearAllMemory();
            }

            d_estimator.updateEstimates(kb, targets);
        }

        // Add the queue times of the local targets on each target's tail
        for (ILocalTarget target : targets) {
            TargetInfo ti = d_localTargetInfo.get(target);
            TargetEval eval = targetEvals.get(target);

            Collection<ILocalTarget> tailTargets = ti.getLocalTailTargets(eval.tailDist);
            if (tailTargets.isEmpty()) {
                continue;
            }
            LocalTimeEstimateVal tLocal = localTimeEstMap.get(target);
            for (ILocalTarget tailTarget : tailTargets) {
                LocalTimeEstimateVal tTailTarget = getLocalTimeEstimate(kb, agent, tailTarget, targetEvals.get(tailTarget), queueEvalFilter, localTimeEstMap, getTransportFinishedDelay);
                tLocal.setQueueTime(tLocal.getLocalTimeEstimate().v1 + tTailTarget.getLocalTimeEstimate().v1);
            }
        }

        ILocalTarget bestTarget = getLowestCostTarget(kb, agent, targets, targetEvals, localTimeEstMap, betterThanPrev);
        if (KB.DEBUG_PATHS && agent.isSelected()) {
            System.out.printf("**** Selected Door: %s ****%n", bestTarget.toString());
        }

        return bestTarget;
    }

    private static class LTargetFuture {
        public final LocalDoorTarget ltarget;
        public final Future<DoorToGoalValue> future;

        public LTargetFuture(LocalDoorTarget ltarget, Future<DoorToGoalValue> future) {
            this.ltarget = ltarget;
            this.future = future;
        }
    }

    private Map<ILocalTarget, TargetInfo> getLocalTargetEstimates(KB kb, OccAgent agent, Collection<ILocalTarget> localTargets, IGlobalTarget globalTarget, ANode currentNode, boolean printOutput) {
        Map<ILocalTarget, TargetInfo> doorToGoalDist = new LinkedHashMap<>();

        List<LTargetFuture> dtdBatches = new ArrayList<>(localTargets.size());
        for (ILocalTarget localTarget : localTargets) {
            // The global target itself has a tail of zero, so no distance is queried for it.
            if (d_globalTarget.isLocalTarget(localTarget)) {
                // If a local target is also the global target, it doesn't make sense to evaluate distance to goal
                // point from local target (since the two are the same).
                // Instead, set its goal target value to 0, and ignore evaluating the distances from it.

                DoorToGoalValue bestVal;
                if (localTarget instanceof LocalDoorTarget) {
                    LocalDoorTarget ldt = (LocalDoorTarget)localTarget;
                    bestVal = DoorToGoalValue.zeroPath(ldt.door, PathGen.newDoorGoal(ldt.door), currentNode);
                } else {
                    bestVal = new DoorToGoalValue(
                        null, null,
                        true,
                        Collections.singletonList(new PointToGoalDist(
                            null, 0.5, 0, 0, null, null,
                            new TriPoint[0], Collections.emptyList())));
                }

                TargetInfo dm = new TargetInfo(localTarget, d_globalTarget, bestVal);
                doorToGoalDist.put(localTarget, dm);
                continue;
            }

            assert localTarget instanceof LocalDoorTarget;
            LocalDoorTarget doorTarget = (LocalDoorTarget)localTarget;

            // Inside an elevator, start from the node next to the door that belongs to the same elevator
            ANode localSrcNode = currentNode;
            // Inside an elevator, the search starts from the node of the same elevator next to the
            // door, so distances run from the car rather than from the shaft level.
            if (currentNode.isTransportNode()) {
                Elevator elev = currentNode.getElevatorLevel().getElevator();
                localSrcNode = doorTarget.door.getAdjacentNodes().stream()
                    .filter(node -> node.isTransportNode() && node.getElevatorLevel().getElevator() == elev)
                    .findFirst()
                    .orElse(localSrcNode);
            }

            Future<DoorToGoalValue> future = d_globalTarget.getDistFromLocalTarget(kb, agent, doorTarget, localSrcNode);
            dtdBatches.add(new LTargetFuture(doorTarget, future));
        }

        // Distance queries are all started before any result is awaited, so they can run
        // concurrently. Any failure is rethrown unchecked.
        for (LTargetFuture ltfuture : dtdBatches) {
            LocalDoorTarget localTarget = ltfuture.ltarget;

            DoorToGoalValue exitVal;
            try {
                exitVal = ltfuture.future.get();
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }

            TargetInfo dm = new TargetInfo(localTarget, d_globalTarget, exitVal);
            doorToGoalDist.put(localTarget, dm);
        }

        if (printOutput) {
            PrintStream out = kb.getParams().out;
            out.println("Door to Goal Distance Map for Selected Agent:");
            printDoorToGoalDist(doorToGoalDist, kb.getParams().out);
        }

        return doorToGoalDist;
    }

    private void printDoorToGoalDist(Map<ILocalTarget, TargetInfo> doorToGoalDist, PrintStream out) {
        for (ILocalTarget e : doorToGoalDist.keySet()) {
            TargetInfo val = doorToGoalDist.get(e);
            String v1Name = e.toString();
            String v2Name = val.target.toString();
            out.printf("localTarget=%s; globalTarget=%s; min_tail_dist=%.2f%n", v1Name, v2Name, val.tailInfo.minDist.dist);
        }
        out.printf("%n");
    }

    /**
     * Return mapping target tail distances to local targets with corresponding paths that exist on the tail.
     */
    private Map<PointToGoalDist, Collection<ILocalTarget>> getLocalTargetsOnTails(ILocalTarget targetToUpdate, TargetInfo targetToUpdateInfo, Collection<ILocalTarget> validLocalTargets) {
        Map<PointToGoalDist, Collection<ILocalTarget>> result = new IdentityHashMap<>();

        for (PointToGoalDist tdist : targetToUpdateInfo.tailInfo.dists) {
            ArrayList<ILocalTarget> additionalTargets = new ArrayList<>();
            Set<Pair<ANode, DoorDir>> usedDoors = tdist.usedDoors;
            for (ILocalTarget target : validLocalTargets) {
                // A target is never listed on its own tail. Door targets count only when the tail
                // crosses the same door in the same direction that the target uses.
                if (target instanceof LocalDoorTarget && !target.equals(targetToUpdate)) {
                    LocalDoorTarget doorTarget = (LocalDoorTarget)target;
                    DoorDir dir = getLocalDoorDirection((LocalDoorTarget)target);
                    if (usedDoors.contains(new Pair<>(doorTarget.door, dir))) {
                        additionalTargets.add(target);
                    }
                }
            }

            if (additionalTargets.isEmpty()) {
                continue;
            }

            additionalTargets.trimToSize();
            result.put(tdist, additionalTargets);
        }
        // A shared empty map is returned when no tail holds another target.
        if (result.isEmpty()) {
            return Collections.emptyMap();
        }
        return result;
    }

    /**
     * Add local targets that enter an elevator to the tails of the other targets whose tails enter the same elevator.
     */
    private void updateTailDataForLocalElevatorDoors(Map<ILocalTarget, TargetInfo> data, ElevatorModel elevModel) {
        // Associate the local targets on the mesh with their corresponding elevators
        Map<Elevator, ILocalTarget> locallyTargetedElevators = new HashMap<>();
        for (ILocalTarget localTarget : data.keySet()) {
            Optional<Elevator> localElevatorOpt = getEnteringElevator(elevModel, localTarget);
            if (!localElevatorOpt.isPresent()) {
                continue;
            }

            // If several targets enter the same elevator, the last one in map order is kept.
            locallyTargetedElevators.put(localElevatorOpt.get(), localTarget);
        }

        // If no elevators are targeted locally, then there is nothing to update
        if (locallyTargetedElevators.isEmpty()) {
            return;
        }

        for (Entry<ILocalTarget, TargetInfo> localTargetEntry : data.entrySet()) {
            for (PointToGoalDist ptgDist : localTargetEntry.getValue().tailInfo.dists) {
                Set<Elevator> locallyTargetedElevatorsInTail = ptgDist.usedDoors.stream()
                        .map(nodeDirPair -> getEnteringElevator(elevModel, nodeDirPair.v1, nodeDirPair.v2))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .filter(elev -> locallyTargetedElevators.containsKey(elev))
                        .collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));

                for (Elevator tailElevator : locallyTargetedElevatorsInTail) {
                    TargetInfo info = localTargetEntry.getValue();
                    ILocalTarget otherWithInfo = locallyTargetedElevators.get(tailElevator);
                    // A target is never linked to itself through its own elevator.
                    if (otherWithInfo == localTargetEntry.getKey()) {
                        continue;
                    }
                    info.addLocalTailTargets(ptgDist, Arrays.asList(otherWithInfo));
                }
            }
        }
    }

    /**
     * Returns entering elevator for target.
     *
     * @return `Optional.empty()` if no entering elevator exists for the target (eg, target is not an elevator door)
     *     otherwise returns an optional with the corresponding entering elevator
     */
    private Optional<Elevator> getEnteringElevator(ElevatorModel liftModel, ILocalTarget target) {
        if (!(target instanceof LocalDoorTarget) || !((LocalDoorTarget)target).door.isElevatorDoor()) {
            return Optional.empty();
        }

        DoorDir dir = getLocalDoorDirection((LocalDoorTarget)target);
        return getEnteringElevator(liftModel, ((LocalDoorTarget)target).door, dir);
    }

    /**
     * Get the elevator entered by passing through `door` in the direction `dir`.
     *
     * @return `Optional.empty()` if `door` does not lead into a transport node in the direction `dir`, otherwise the
     *     elevator which this door leads to
     */
    private static Optional<Elevator> getEnteringElevator(ElevatorModel liftModel, ANode door, DoorDir dir) {
        Optional<Elevator> enteringLiftOpt = Optional.empty();
        ANode dest = DoorDir.getDest(door, dir);
        if (dest != null && dest.isTransportNode()) {
            Elevator lift = dest.getElevatorLevel().getElevator();
            enteringLiftOpt = Optional.of(lift);
        }

        return enteringLiftOpt;
    }

    private void initEvals(Collection<ILocalTarget> validLocalTargets, Map<ILocalTarget, LQuickPath> paths, Map<ILocalTarget, TargetInfo> infos) {
        for (ILocalTarget target : validLocalTargets) {
            TargetInfo ti = infos.get(target);
            LQuickPath path = paths.get(target);
            assert path != null;
            ti.eval.setPathLength(path.getLocalLength(), (path.tailDist != null ? path.tailDist : TargetEval.irrelevantTailDist()));
        }
    }

    private boolean isGlobalTarget(ILocalTarget ltarget) {
        return d_globalTarget.isLocalTarget(ltarget);
    }

    /**
     * Clear backtrack prevention information stored by the local quickest planner.
     *
     * @param clearAll `true` to clear both the visited rooms and the previously used doors, or `false` to clear only
     *    the visited rooms if there are any (otherwise the previously used doors).
     */
    public void clearBacktrack(boolean clearAll) {
        if (this.d_backtrack != null) {
            this.d_backtrack.clearNextBacktrack(clearAll);
        }
    }

    protected static class LQuickPath implements Serializable {
        private static final long serialVersionUID = 1L;

        public final IPath path;
        public final List<TriEdge> edges;
        public final PointToGoalDist tailDist;

        public LQuickPath(IPath path, List<TriEdge> edges, PointToGoalDist tailDist) {
            this.path = path;
            this.edges = edges;
            this.tailDist = tailDist;
        }

        public double getLocalLength() {
            return this.path.length(false);
        }
    }

    private static class BestTarget {
        public final ILocalTarget target;
        public final LQuickPath path;
        public final Map<ILocalTarget, TargetEval> targetEvals;

        public BestTarget(ILocalTarget target, LQuickPath path, Map<ILocalTarget, TargetEval> targetEvals) {
            this.target = target;
            this.path = path;
            this.targetEvals = targetEvals;
        }
    }

    public static class TargetInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final ILocalTarget ltarget;
        public final IGlobalTarget target;
        public final DoorToGoalValue tailInfo;

        /**
         * Information related to selecting the current best local target
         */
        public TargetEval eval;
        private Map<PointToGoalDist, Collection<ILocalTarget>> pLocalTailTargets;

        public TargetInfo(ILocalTarget ltarget, IGlobalTarget target, DoorToGoalValue targetDist) {
            this.ltarget = ltarget;
            this.target = target;
            this.tailInfo = targetDist;
            this.eval = new TargetEval(0.0);
            this.pLocalTailTargets = Collections.emptyMap();
        }

        public DoorDir getNaturalDir(PointToGoalDist tailDist) {
            return tailInfo.getNaturalDir(tailDist);
        }

        /**
         * Return a collection of targets which are reachable along the tail.
         *
         * @return An empty collection if no targets exist along the tail.
         */
        public Collection<ILocalTarget> getLocalTailTargets(PointToGoalDist tdist) {
            return pLocalTailTargets.getOrDefault(tdist, Collections.emptyList());
        }

        public void addLocalTailTargets(PointToGoalDist tdist, Collection<ILocalTarget> targets) {
            // The shared empty map is replaced with a mutable one on the first addition.
            // Duplicates are not removed.
            if (this.pLocalTailTargets.isEmpty()) {
                this.pLocalTailTargets = new HashMap<>();
            }

            if (!this.pLocalTailTargets.containsKey(tdist)) {
                this.pLocalTailTargets.put(tdist, new ArrayList<>());
            }

            this.pLocalTailTargets.get(tdist).addAll(targets);
        }
    }

    /**
     * Information necessary to compute agent efficiency cost for going to a local target
     */
    public static class TargetEval implements Cloneable, Serializable {
        private static final long serialVersionUID = 1L;

        public double tFlowrateReset;
        /**
         * The simulation time of the last evaluation.
         */
        public double tLastEvaluated;
        /**
         * The last known estimated queue time.
         */
        public double queueTimeLastKnown;
        /**
         * The path length at the time of the last eval.  This will be the same as `pathLenEst` immediately after a new
         * plan.  Between plans, the current and last known path length may differ in order to catch up to the precise
         * length as the agent proceeds to the target.
         */
        public double pathLenLastKnown;
        /**
         * Current best path length estimate.
         *
         * `Infinity` represents that it was tested in the past and is unreachable and `NaN` represents that this value
         * has not been initialized (e.g., path length estimate is unknown), a value with type `double` otherwise
         * represents the current path length estimate.
         */
        public double pathLenEst;
        public PointToGoalDist tailDist;
        private Double tailTime = null;

        public TargetEval(double tFlowrateReset) {
            this(tFlowrateReset,
                    Double.NEGATIVE_INFINITY, // tLastEvaluated
                    0.0,                      // queueTimeLastKnown
                    Double.NaN,               // pathLenLastKnown
                    Double.NaN,               // pathLenEst
                    irrelevantTailDist());    // tailDist
        }

        public TargetEval(double tFlowrateReset, double tLastEvaluated, double queueTimeLastKnown, double pathLenLastKnown, double pathLenEst, PointToGoalDist tailDist) {
            this.tFlowrateReset = tFlowrateReset;
            this.tLastEvaluated = tLastEvaluated;
            this.queueTimeLastKnown = queueTimeLastKnown;
            this.pathLenLastKnown = pathLenLastKnown;
            this.pathLenEst = pathLenEst;
            this.tailDist = tailDist;
        }

        public static PointToGoalDist irrelevantTailDist() {
            return new PointToGoalDist(null, 0.5, 0.0, 0.0, null, null, new TriPoint[0], Collections.emptyList());
        }

        public static PointToGoalDist infiniteTailDist() {
            return new PointToGoalDist(null, 0.5, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, null, null, new TriPoint[0], Collections.emptyList());
        }

        @Override
        protected TargetEval clone() {
            try {
                TargetEval other = (TargetEval)super.clone();
                return other;
            } catch (CloneNotSupportedException ex) {
                assert false; // Should never happen
                return null;
            }
        }

        public boolean isInitialized() {
            return !Double.isNaN(pathLenEst);
        }

        public void setPathLength(double len, PointToGoalDist tailDist) {
            this.pathLenLastKnown = len;
            this.pathLenEst = len;
            // Compared by identity, so any new tail object, even an equal one, drops the cached
            // tail time.
            if (this.tailDist != tailDist) {
                this.tailDist = tailDist;
                this.tailTime = null;
            }
        }

        public boolean hasPath() {
            return !Double.isInfinite(this.pathLenEst);
        }

        public boolean isLenEstExact() {
            return isInitialized() && theUtil.eq(this.pathLenEst, this.pathLenLastKnown, 0.001);
        }

        /**
         * Update current best path length estimate.
         *
         * @param minDist Lower bound on the path length.
         * @param distTravelled Distance travelled since the last estimate.
         */
        public void updatePathLenEst(double minDist, double distTravelled) {
            if (!isInitialized()) {
                this.pathLenEst = minDist;
            } else if (hasPath()) {
                // Unreachable (infinite) estimates are kept, so a target once found unreachable
                // stays so until recomputed.
                this.pathLenEst = Math.max(minDist, this.pathLenEst - distTravelled);
            }
        }

        public double getTailDist() {
            return this.tailDist.dist;
        }

        public double getTailTime(KB kb, OccAgent agent) {
            if (this.tailTime == null) {
                // The cached tail time is the walk time plus the current wait time at each tail
                // door. It is not refreshed until the tail changes.
                double calcTailTime = convertTailPathToTime(agent.getOcc(), this.tailDist.path);

                for (Pair<ANode, DoorDir> door : this.tailDist.usedDoors) {
                    double tQueue = door.v1.doorQueue.getWaitTime(kb, door.v2, agent);
                    calcTailTime += tQueue;
                }

                this.tailTime = calcTailTime;
            }

            return this.tailTime;
        }
    }

    public static double convertTailPathToTime(Occupant occ, TriPoint[] triPtPath) {
        if (triPtPath == null || triPtPath.length == 0) {
            return 0.0;
        }

        double totalTime = 0.0;

        for (int i = 0; i < triPtPath.length - 1; ++i) {
            TriPoint tp1 = triPtPath[i];
            TriPoint tp2 = triPtPath[i + 1];

            // Compute time for elevator transport for the time between the pickup and discharge levels.
            WingedEdge tp2Edge;
            // A step from a transport door inside a transport node to another transport door is
            // counted as elevator time (open times plus level travel), not as walking distance.
            if (tp1.getEdge().isTransportDoor() && tp1.tri.node.isTransportNode() &&
                    (tp2Edge = tp2.getEdge()) != null && tp2Edge.isTransportDoor()) {
                Optional<ElevatorLevel> dischargeOpt = tp2Edge.getDoorNode().getConnectedElevatorLevel();
                if (dischargeOpt.isPresent()) {
                    ElevatorLevel pickupLevel = tp1.tri.node.getElevatorLevel();
                    totalTime += pickupLevel.openTime + pickupLevel.getElevator().getOpenTime() +
                     pickupLevel.getTravelTimeTot(dischargeOpt.get());
                    continue;
                }
            }

            SpeedModifier speedMod = tp1.tri.node.getSpeedModifier();
            // Walking speed comes from the start point's node modifier; the boolean passed is the
            // negation of the occupant's standing preference.
            double speed = speedMod.getAbsoluteSpeed(occ.maxVel, !occ.movingTerrainPref.standing);

            double dist = tp1.p.distance(tp2.p);
            totalTime += dist / speed;
        }

        return totalTime;
    }

    private static class Backtrack implements Serializable {
        static final long serialVersionUID = 1L;

        private final Set<ANode> d_previousVisitedRooms = new IdentityHashSet<>();
        private final Set<ANode> d_previousDoors = new IdentityHashSet<>();

        private enum EnterDir{
            /** The direction of the last door crossing was not determined */
            UNKNOWN,
            NATURAL,
            UNNATURAL
        }
        private EnterDir d_enterDir = EnterDir.UNKNOWN;

        public Backtrack() {}

        public void update(LocallyQuickest lq, DoorQueue crossedQueue, Point3d crossLoc, ANode destNode) {
            // Reset on every crossing. It is only set again when the agent entered the planned
            // room and a target for the crossed door exists.
            d_enterDir = EnterDir.UNKNOWN;

            try {
                if (lq.d_room == null) {
                    return;
                }

                // If no local target is active, update backtrack prevention information and do not attempt to match
                // the room exited with the room predicted by the local target.
                if (lq.d_prevBestLocalTarget == null || lq.d_localTargetInfo == null) {
                    this.d_previousVisitedRooms.add(lq.d_room);
                    return;
                }

                if (!lq.d_localTargetInfo.containsKey(lq.d_prevBestLocalTarget)) {
                    return;
                }

                // The agent entered the planned room when the room on the other side of the target
                // door equals the destination.
                boolean enteredPlannedRoom = lq.d_prevBestLocalTarget instanceof LocalDoorTarget &&
                        ((LocalDoorTarget)lq.d_prevBestLocalTarget).door.doorQueue.getAdjNode(lq.d_room) == destNode;
                if (enteredPlannedRoom) {
                    this.d_previousVisitedRooms.add(lq.d_room);

                    // Check to see which direction agent crossed from the previous plan
                    ANode door = crossedQueue.getNode();
                    LocalDoorTarget dt = new LocalDoorTarget(door);
                    TargetInfo ti = lq.d_localTargetInfo.get(dt);
                    if (ti != null) {
                        // Compare the crossing direction with the natural direction of the tail from the crossing point
                        DoorDir crossDir = door.doorQueue.getDir(destNode);
                        PointToGoalDist tailDist = ti.tailInfo.getDistFrom(crossLoc);
                        DoorDir naturalDir = ti.getNaturalDir(tailDist);

                        if (crossDir == naturalDir) {
                            this.d_enterDir = EnterDir.NATURAL;
                        } else {
                            this.d_enterDir = EnterDir.UNNATURAL;
                        }
                    }
                }

                // Only the planned door is added to the used doors. Crossing any other door
                // removes it from the set.
                boolean passedThroughPlannedDoor = lq.d_prevBestLocalTarget instanceof LocalDoorTarget &&
                        ((LocalDoorTarget)lq.d_prevBestLocalTarget).door == crossedQueue.getNode();

                if (passedThroughPlannedDoor) {
                    this.d_previousDoors.add(crossedQueue.getNode());
                } else {
                    // The agent crossed a door other than the planned one, so it is not kept as a backtrack door
                    this.d_previousDoors.remove(crossedQueue.getNode());
                    if (KB.DEBUG_PATHS || KB.DEBUG_STEERING) {
                        System.err.printf("Occupant accidently enters %s, not updating backtrack prevent.%n", destNode);
                    }
                }
            } finally {
                // The room just entered is never treated as already visited, even on early return.
                this.d_previousVisitedRooms.remove(destNode);
            }
        }

        public void clearNextBacktrack(boolean clearAll) {
            // A partial clear removes only the visited rooms if there are any; doors are cleared
            // only after that or when everything is requested.
            if (!this.d_previousVisitedRooms.isEmpty()) {
                this.d_previousVisitedRooms.clear();
                if (!clearAll) {
                    return;
                }
            }

            if (!this.d_previousDoors.isEmpty()) {
                this.d_previousDoors.clear();
                return;
            }
        }

        public Predicate<Pair<TargetInfo, PointToGoalDist>> getFilter(ANode currNode) {
            if (d_previousVisitedRooms.isEmpty() && d_previousDoors.isEmpty()) {
                return Filters.acceptAll();
            }

            return (p) -> {
                TargetInfo o = p.v1;
                PointToGoalDist td = p.v2;

                // Tails that pass through any door already used are rejected for door targets.
                if (!d_previousDoors.isEmpty() && o.ltarget instanceof LocalDoorTarget) {
                    for (Pair<ANode, DoorDir> usedDoor : td.usedDoors) {
                        if (d_previousDoors.contains(usedDoor.v1)) {
                            return false;
                        }
                    }
                }

                // After a natural entry, a door target whose tail leaves in its natural direction
                // is accepted before the visited-room test.
                if (d_enterDir == EnterDir.NATURAL && o.ltarget instanceof LocalDoorTarget) {
                    LocalDoorTarget doorTarget = (LocalDoorTarget)o.ltarget;
                    DoorDir outDir = doorTarget.door.doorQueue.getDir(currNode).opposite();
                    if (o.getNaturalDir(td) == outDir) {
                        return true;
                    }
                }

                // A tail touching any room on either side of a visited door is rejected.
                if (!d_previousVisitedRooms.isEmpty()) {
                    // Filter out paths which contain backtracking through rooms already visited
                    for (Pair<ANode, DoorDir> usedDoor : td.usedDoors) {
                        ANode n1 = usedDoor.v1.doorQueue.getR1();
                        ANode n2 = usedDoor.v1.doorQueue.getR2();

                        if (d_previousVisitedRooms.contains(n1) || d_previousVisitedRooms.contains(n2)) {
                            return false;
                        }
                    }
                }

                return true;
            };
        }
    }

    @Override
    public void setRoom(ANode room, OccAgent agent) {
        if (room != d_room) {
          d_room = room;
          invalidate(agent, true);
        }
      }

    public static class LocalTimeEstimateVal {
        private Pair<Double, Double> timeEstimate; // queue time and travel time
        private final Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst;

        public LocalTimeEstimateVal(double queueTime, double travelTime) {
            this(queueTime, travelTime, /*additionalTimeEst=*/null);
        }

        public LocalTimeEstimateVal(double queueTime, double travelTime,
                Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst) {
          this.timeEstimate = new Pair<>(queueTime, travelTime);
          this.additionalTimeEst = additionalTimeEst;
        }

        public void setTravelTime(double travelTime) {
          this.timeEstimate = new Pair<>(this.timeEstimate.v1, travelTime);
        }

        public void setQueueTime(double queueTime) {
          this.timeEstimate = new Pair<>(queueTime, this.timeEstimate.v2);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("queueTime", timeEstimate.v1)
                    .append("travelTime", timeEstimate.v2)
                    .append("additionalTimeEst", additionalTimeEst).toString();
        }

        /**
         * Return the default time estimate for traveling to this local target.
         */
        public Pair<Double, Double> getLocalTimeEstimate() {
            return getLocalTimeEstimate(AdditionalTimeEstType.NONE);
        }

        public Pair<Double, Double> getLocalTimeEstimate(AdditionalTimeEstType type) {
            if (type == AdditionalTimeEstType.NONE) {
                // Always use default
                return this.timeEstimate;
            }

            // Falls back to the default estimate when no estimate of the requested type exists.
            if (additionalTimeEst == null || !additionalTimeEst.containsKey(type)) {
                return this.timeEstimate;
            }

            return this.additionalTimeEst.get(type);
      }

        public double getTotalTimeEst(AdditionalTimeEstType type) {
            Pair<Double, Double> p = getLocalTimeEstimate(type);
            return p.v1 + p.v2;
        }

        private static AdditionalTimeEstType getTimeEstTypeFor(OccAgent agent, ILocalTarget target) {
            if (!(target instanceof LocalDoorTarget)) {
                return AdditionalTimeEstType.NONE;
            }

            // Agent must not already be on an elevator for an Interlevel queue to be estimated
            if (!((LocalDoorTarget)target).door.isTransportDoor() || agent.getOcc().curNode.isTransportNode()) {
                return AdditionalTimeEstType.NONE;
            }

            return AdditionalTimeEstType.TRANSPORT_DOOR;
        }
    }

    public static enum AdditionalTimeEstType {
        NONE, // Default time estimate
        /**
         * Estimate used for transport doors
         */
        TRANSPORT_DOOR
    }
}
