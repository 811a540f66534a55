/*
 * Steers an occupant agent to one target from a fixed list of occupancy targets by working through
 * three states: reserving a target, navigating to it, and idling inside its seek area. Each call
 * to generateSeekCurve runs update first, which checks the outcome of earlier reservation
 * requests, sends new ones, and swaps the proxy's base steering through updateSteering when the
 * state or chosen target changes. Targets that fail pathing are recorded with the simulation time
 * they failed, and are forgotten once the agent's pathing has changed since then. A LostException
 * while seeking marks the chosen target unreachable, releases it and returns to reserving. Each
 * steer also attaches a post-op that stores the chosen target on the occupant, and a later
 * reservation pass prefers that target.
 */
package inferno.sim.steering;

import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.OccTargets.ReservationType;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.OccTargetGoal.DistancePref;
import inferno.data2.ai.OccTargetGoal.PriorityPref;
import inferno.data2.seekarea.IdleParams;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.ProxySteeringBehavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class OccTargetSteeringBehavior extends ProxySteeringBehavior {
    private static final long serialVersionUID = 1L;

    /**
     * Read from a system property with a default of 1 and clamped to at least 1. It is the
     * smallest number of reservation requests made per step when conflicting requests are spread
     * over the remaining resolve window.
     */
    private static final int MIN_CONFLICT_COUNT = Math.max(
            theUtil.getSystemInt("OccTarget.MIN_CONFLICT_COUNT", 1), 1);

    /**
     * Stays null until the first generateSeekCurve call, which enters RESERVING.
     */
    public static enum State {
        /** Currently looking for or waiting for reservation. */
        RESERVING,
        /** Navigating to target location. */
        NAVIGATING,
        /** About to or currently idling at the target. */
        IDLING,
    }

    /**
     * Together these two preferences decide how candidates are ranked. The HIGHER priority branch
     * reverses d_targets, so the list is expected in ascending priority order.
     */
    private final OccTargetGoal.DistancePref distPref;
    private final OccTargetGoal.PriorityPref priorityPref;
    private final List<OccTarget> d_targets;

    /**
     * The first set is used while idling at the chosen target's seek area; the reserve set is used
     * while idling in the current room during RESERVING.
     */
    private final IdleParams d_idleParams;
    private final IdleParams d_idleParamsReserve;

    private State d_state;
    /**
     * Simulation time of the last real state change. It is MAX_VALUE until setState first runs,
     * and it marks the start of the conflict-resolve window.
     */
    private double d_tStateChange;
    /**
     * Requests sent by the previous RESERVING update. They are examined and cleared on the next
     * RESERVING update.
     */
    private List<OccTarget> d_reservations = Collections.emptyList();
    /**
     * Number of reservation requests to send next time. It is raised when other agents compete for
     * the same targets and reset to 1 whenever reservations are cancelled.
     */
    private int d_reserveCounts = 1;
    /**
     * Non-null only while a reservation has been granted, which covers NAVIGATING and IDLING.
     */
    private OccTarget d_chosenTarget;

    /**
     * Maps each target that failed pathing to the simulation time it failed. Such targets are left
     * out of every candidate list until the entry is dropped.
     */
    private Map<OccTarget, Double> d_unreachedTargetTimes = new LinkedIdentityHashMap<>();
    /**
     * Smallest time in the map, or positive infinity when the map is empty. It lets update skip
     * the per-entry scan with a single check.
     */
    private double d_oldestUnreachedTime = Double.POSITIVE_INFINITY;

    public OccTargetSteeringBehavior(KB kb, OccAgent occ, DistancePref distPref, PriorityPref priorityPref,
            List<OccTarget> targets, IdleParams idleParams, IdleParams idleParamsReserve) {
        // MaintainVel is only the starting base; the first generateSeekCurve replaces it with idle
        // steering.
        super(new MaintainVel());
        this.distPref = distPref;
        this.priorityPref = priorityPref;

        d_targets = targets;
        d_idleParams = idleParams;
        d_idleParamsReserve = idleParamsReserve;
        d_tStateChange = Double.MAX_VALUE;
    }

    public State getState() {
        return d_state;
    }

    public OccTarget getCurrentTarget() {
        return d_chosenTarget;
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean interrupted) {
        super.done(kb, occ, interrupted);
        cancelReservations(kb, occ, true);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        if (d_state == null) {
            setState(kb, State.RESERVING);
            updateSteering(kb, agent);
        }
        update(kb, agent);
        try {
            return super.generateSeekCurve(kb, agent);
        } catch (LostException e) {
            if (d_chosenTarget != null) {
                addUnreachableTarget(kb, d_chosenTarget);
            }
            cancelReservations(kb, agent, false);
            throw e;
        }
    }

    /**
     * A group counts only when it has more than one member. While grouped, update does nothing,
     * and the current steering is kept unchanged.
     */
    private static boolean isInGroup(KB kb, OccAgent agent) {
        return agent.getGroup().filter(g -> g.getCurrentSize() > 1).isPresent();
    }

    private void update(KB kb, OccAgent oa) {
        if (isInGroup(kb, oa)) {
            return;
        }
        List<OccTarget> targets = d_targets;
        OccTarget currTarget = d_chosenTarget;

        // The outer check avoids iterating the map when nothing is recorded or when pathing is
        // older than every entry. The minimum is recomputed only if at least one entry was
        // removed.
        if (!Double.isInfinite(d_oldestUnreachedTime) && oa.isPathingModifiedSince(kb, d_oldestUnreachedTime)) {
            // forget unreachable targets once pathing has changed since they were marked
            boolean modified = false;
            for (Iterator<Map.Entry<OccTarget, Double>> it = d_unreachedTargetTimes.entrySet().iterator();
                    it.hasNext();) {
                Map.Entry<OccTarget, Double> entry = it.next();
                if (oa.isPathingModifiedSince(kb, entry.getValue())) {
                    it.remove();
                    modified = true;
                }
            }
            if (modified) {
                d_oldestUnreachedTime = d_unreachedTargetTimes.values().stream()
                        .mapToDouble(d -> d)
                        .min()
                        .orElse(Double.POSITIVE_INFINITY);
            }
        }

        switch (d_state) {
        case RESERVING:
            assert currTarget == null;
            // A non-empty list means requests were sent on the previous step. The first one
            // granted to this agent becomes the target.
            if (!d_reservations.isEmpty()) {
                for (OccTarget target : d_reservations) {
                    if (target.isReserved(oa)) {
                        currTarget = target; // we're done - reserved!
                        break;
                    }
                }
                if (currTarget != null) {
                    // cancel all other reservations
                    OccTargets occTargets = kb.getOccTargets();
                    // Once one target is granted, the other requests still pending are withdrawn
                    // so those targets stay free for other agents.
                    for (OccTarget target : d_reservations) {
                        if (target != currTarget) {
                            occTargets.cancelReservation(kb, oa, target);
                        }
                    }
                } else {
                    // With random distance and no priority preference, any free target will do, so
                    // one request per step is enough.
                    if (distPref == DistancePref.RANDOM && priorityPref == PriorityPref.NONE) {
                        d_reserveCounts = 1;
                    } else {
                        // determine how many reservation we want to request
                        int nConflicts = d_reservations.stream()
                                .mapToInt(OccTarget::getNumReserveConflicts)
                                .max()
                                .getAsInt();
                        assert nConflicts >= 1;
                        if (nConflicts <= 1) {
                            d_reserveCounts = 1;
                        } else {
                            // The conflict count is spread over the steps left in the window that
                            // starts at the last state change. Example: a 2 s resolve time, dt
                            // 0.5, state changed at t=10 and now t=10.5 gives 1.5 s left, which is
                            // 3 steps, so 7 conflicts gives ceil(7/3)=3 requests. Once the window
                            // has passed, all conflicting requests are sent in one step.
                            double tEndResolve = d_tStateChange + kb.getParams().occtarget_conflict_resolve_time;
                            double tResolveRemaining = Math.max(0, tEndResolve - kb.getCurrentSimTime());
                            double timestepsRemaining = Math.ceil(tResolveRemaining / kb.getDt());
                            d_reserveCounts = (timestepsRemaining == 0) ? nConflicts :
                                Math.max(MIN_CONFLICT_COUNT, (int)Math.ceil(nConflicts / timestepsRemaining));
                        }
                    }
                }
                // The pending requests have been fully handled at this point, whether they were
                // granted or not.
                d_reservations = Collections.emptyList();
            }

            assert d_reservations.isEmpty();
            if (currTarget == null) {
                // Reservations the agent already holds in OccTargets take precedence over
                // requesting new targets.
                OccTarget existing = pickReservationFromExisting(kb, oa);
                if (existing != null) {
                    currTarget = existing;
                } else {
                    // Drops targets reserved by any agent as well as targets recorded as
                    // unreachable. If none remain, nothing is requested and the agent retries on
                    // the next update.
                    List<OccTarget> availTargets = targets.stream()
                            .filter(target -> !target.isReserved() && !d_unreachedTargetTimes.containsKey(target))
                            .collect(Collectors.toList());

                    if (availTargets.size() == 1) {
                        d_reservations = makeSingleReservation(kb, oa, availTargets.get(0));
                    } else if (!availTargets.isEmpty()) {
                        List<OccTarget> rtargets = availTargets;
                        // After reversing, index 0 holds the highest priority, so both priority
                        // preferences can take bands from the front.
                        if (priorityPref == PriorityPref.HIGHER) {
                            rtargets = theUtil.reverse(rtargets); // sorted in ascending order
                        }
                        BiPredicate<OccTarget, OccTarget> equalPriority = (r1,r2) -> r1.priority == r2.priority;
                        switch (distPref) {
                        case RANDOM:
                            switch (priorityPref) {
                            case HIGHER:
                            case LOWER: {
                                // Walks priority bands in order and reserves randomly within each
                                // band. Example: 3 requests over priorities [5,5,3,3,3] gives both
                                // 5s, then 1 random target from the 3s. The remaining count drops
                                // by the number of slots tried, not by successful requests.
                                int remaining = Math.min(d_reserveCounts, rtargets.size());
                                int offset = 0;
                                List<OccTarget> newReservations = new ArrayList<>(remaining);
                                while (remaining > 0) {
                                    List<OccTarget> remainingTargets = rtargets.subList(offset, rtargets.size());
                                    int nUniform = theUtil.getUniformCount(remainingTargets, equalPriority);
                                    List<OccTarget> priorityTargets = rtargets.subList(offset, offset+nUniform);
                                    int toReserve = Math.min(nUniform, remaining);
                                    newReservations.addAll(makeRandomReservation(kb, oa, priorityTargets, toReserve));
                                    remaining -= toReserve;
                                    offset += nUniform;
                                }
                                d_reservations = newReservations;
                                break;
                            } case NONE:
                                d_reservations = makeRandomReservation(kb, oa, rtargets, 1);
                                break;
                            }
                            break;
                        case NEAREST:
                            switch (priorityPref) {
                            case HIGHER:
                            case LOWER: {
                                int offset;
                                // Grows the candidate prefix by whole priority bands until it
                                // covers at least d_reserveCounts targets, so a band is never
                                // split. Example: 2 requests with bands of sizes 3 and 4 keeps
                                // only the first 3 targets, and the nearest are chosen among them.
                                for (offset = 0; offset < d_reserveCounts && offset < rtargets.size(); ) {
                                    List<OccTarget> subset = rtargets.subList(offset, rtargets.size());
                                    int nUniform = theUtil.getUniformCount(subset, equalPriority);
                                    assert nUniform != 0;
                                    offset += nUniform;
                                }
                                rtargets = rtargets.subList(0, offset);
                                break;
                            } default:
                                break;
                            }
                            d_reservations = makeReservationsToNearest(kb, oa, rtargets, d_reserveCounts);
                            break;
                        }
                    }
                }
            }
            // Steering is rebuilt only when the chosen target actually changes. A null-to-null
            // result leaves the room idle steering in place.
            if (currTarget != d_chosenTarget) {
                d_chosenTarget = currTarget;
                setState(kb, (currTarget != null) ? State.NAVIGATING : State.RESERVING);
                updateSteering(kb, oa);
            }
            break;
        case NAVIGATING: {
            OccTarget target = d_chosenTarget;
            // Idling starts only when the agent's shape touches the target's seek area and the
            // mesh shows no obstruction between the agent and the target location.
            if (target.asSeekArea().intersects(kb, oa.getShape(), oa.getPos())
                    && !kb.getMesh().isPathObstructed(oa.getLoc(), target.location, 0, EdgeFilters.acceptAll())) {
                 // switch to idle wander mode
                setState(kb, State.IDLING);
                updateSteering(kb, oa);
            }
            break;
        } default:
            break;
        }
    }

    /**
     * Replaces the base behavior of the proxy to match d_state. Navigation uses a point seek whose
     * local time estimate considers queue sizes; the reserving state idles in whichever room the
     * agent currently occupies.
     */
    private void updateSteering(KB kb, OccAgent agent) {
        switch (d_state) {
        case NAVIGATING:
            PointTarget target = new PointTarget(d_chosenTarget.location);
            LocallyQuickest lq = new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), target);
            setBase(kb, agent, SteerUtil.newSeekSteer(kb, agent, lq), false);
            break;
        case IDLING:
            setBase(kb, agent, d_chosenTarget.asSeekArea().getIdleSteer(kb, agent, d_idleParams), false);
            break;
        case RESERVING:
            ISteeringBehavior idleSteer = IGoalInstance.getCurrentAreaAsRoom(kb, agent)
                    .getIdleSteer(kb, agent, d_idleParamsReserve);
            setBase(kb, agent, idleSteer, false);
            break;
        }
    }

    private void addUnreachableTarget(KB kb, OccTarget target) {
        addUnreachableTarget(kb.getCurrentSimTime(), target);
    }

    /**
     * Keeps the oldest time as a running minimum so that the cheap check in update stays correct
     * without a full scan.
     */
    private void addUnreachableTarget(double simTime, OccTarget target) {
        d_unreachedTargetTimes.put(target, simTime);
        d_oldestUnreachedTime = Math.min(simTime, d_oldestUnreachedTime);
    }

    /**
     * Outstanding requests are always withdrawn and the request count resets to 1. When
     * requestsOnly is false and a target is held, that target is released as well, and the agent
     * goes back to RESERVING with room idle steering.
     */
    private void cancelReservations(KB kb, OccAgent agent, boolean requestsOnly) {
        OccTargets occTargets = kb.getOccTargets();
        occTargets.cancelReservations(kb, agent, false, true);
        d_reservations = Collections.emptyList();
        d_reserveCounts = 1;
        if (!requestsOnly && d_chosenTarget != null) {
            kb.getOccTargets().cancelReservation(kb, agent, d_chosenTarget);
            d_chosenTarget = null;
            setState(kb, State.RESERVING);
            updateSteering(kb, agent);
        }
    }

    /**
     * Re-entering the same state does not reset the timestamp, so the conflict-resolve window runs
     * from the moment RESERVING began, not from each update.
     */
    private void setState(KB kb, State state) {
        if (state == d_state) return;
        d_state = state;
        d_tStateChange = kb.getCurrentSimTime();
    }

    private static Predicate<PathChange> getPathFilter(KB kb, OccAgent agent) {
        return agent.generatePathFilter(kb, TriFilters.rejectClosed(), Predicates.alwaysTrue(),
                OccAgent.PathFilterType.POINT_TO_POINT);
    }

    /**
     * Limits the agent's current reservations to this behavior's reachable targets. A single match
     * is returned without any path check. Otherwise the most recent target is tried first, then
     * the best priority band, then the distance preference decides.
     */
    private OccTarget pickReservationFromExisting(KB kb, OccAgent agent) {
        List<OccTarget> currReservations = kb.getOccTargets().getReservations(agent);
        if (currReservations.isEmpty()) {
            return null;
        }
        Set<OccTarget> currSet = new IdentityHashSet<>(d_targets);

        currReservations = currReservations.stream()
                .filter(loc -> currSet.contains(loc) && !d_unreachedTargetTimes.containsKey(loc))
                .collect(Collectors.toCollection(() -> new ArrayList<>()));

        if (currReservations.isEmpty()) return null;
        if (currReservations.size() == 1) return currReservations.get(0);

        // check most recent visit target location
        OccTarget mostRecent = agent.getOcc().mostRecentOccTarget;
        // The most recent target is re-requested through a path check. If the path fails, it is
        // removed from the candidates and the normal selection continues.
        if (mostRecent != null && mostRecent.isReserved(agent) && currReservations.contains(mostRecent)) {
            List<OccTarget> result = makeSingleReservation(kb, agent, mostRecent);
            if (!result.isEmpty()) {
                return mostRecent;
            } else {
                // remove from list of available reservations
                currReservations.remove(mostRecent);
            }
        }

        // filter by priority
        if (priorityPref != PriorityPref.NONE) {
            Comparator<OccTarget> comp = null;
            switch (priorityPref) {
            case HIGHER:
                comp = (t1,t2) -> Double.compare(t2.priority, t1.priority);
                break;
            case LOWER:
                comp = (t1,t2) -> Double.compare(t1.priority, t2.priority);
                break;
            case NONE:
                assert false;
                break;
            }
            assert comp != null;
            Collections.sort(currReservations, comp);
            int numUniform = theUtil.getUniformCount(theUtil.map(currReservations, t -> t.priority));
            assert numUniform != 0;
            currReservations = currReservations.subList(0, numUniform);
            // Keep picking from the existing reservations of equal priority, even though there
            // might be a higher or lower priority target that's currently available.
        }

        // RANDOM selects and requests one target. NEAREST uses a single multi-point path search to
        // find the closest target by path length.
        switch (distPref) {
        case RANDOM: {
            List<OccTarget> result = makeRandomReservation(kb, agent, currReservations, 1);
            return result.isEmpty() ? null : result.get(0);
        } case NEAREST: {
            PathGen.IPathGoal goal = new PathGen.MultiPointGoal(theUtil.map(currReservations, loc -> loc.location));
            Pair<OccTarget, Double> chosen = getDist(kb, agent, goal, getPathFilter(kb, agent), currReservations);
            return (chosen != null) ? chosen.v1 : null;
        }
        }
        assert false;
        return null;
    }

    /** null if unable to get distance. */
    private Pair<OccTarget, Double> getDist(KB kb, OccAgent agent, PathGen.IPathGoal goal,
            Predicate<PathChange> pathFilter,
            Collection<OccTarget> availTargets) {
        PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), agent.getOcc().tri, null, null, agent.getPos(),
                goal, agent.getGeometryRadius(), Double.MAX_VALUE, pathFilter, null);
        if (!result.isSuccessful()) {
            double simTime = kb.getCurrentSimTime();
            for (OccTarget target : availTargets) {
                addUnreachableTarget(simTime, target);
            }
            return null;
        }
        List<TriPoint> resultPoints = result.getPoints();
        assert !resultPoints.isEmpty();
        TriPoint destPt = resultPoints.get(resultPoints.size() - 1);
        for (OccTarget target : availTargets) {
            if (target.location.tolEquals(destPt, 1e-6)) {
                return new Pair<>(target, result.getLength());
            }
        }
        assert false;
        return null;
    }

    /** @return the target, or empty if impossible to make a reservation */
    private List<OccTarget> makeSingleReservation(KB kb, OccAgent agent, OccTarget target) {
        Pair<OccTarget, Double> result = getDist(kb, agent, new PathGen.PointGoal(target.location),
                getPathFilter(kb, agent), Collections.singletonList(target));
        if (result == null) {
            return Collections.emptyList();
        }
        assert result.v1 == target;
        kb.getOccTargets().requestReservation(kb, agent, target, result.v2, ReservationType.SINGLE);
        return Collections.singletonList(target);
    }

    /** @return the reserved targets, or empty if impossible to make reservation(s) */
    private List<OccTarget> makeRandomReservation(KB kb, OccAgent agent, List<OccTarget> availTargets, int count) {
        // When every candidate must be reserved, each one is tried in list order and randomness is
        // not used.
        count = Math.min(count, availTargets.size());
        if (count == 0) return Collections.emptyList();
        if (count == availTargets.size()) {
            List<OccTarget> targets = new ArrayList<>(availTargets.size());
            for (OccTarget target : availTargets) {
                targets.addAll(makeSingleReservation(kb, agent, target));
            }
            return targets;
        }
        // The random source is drawn per occupant from the knowledge base's time-based random,
        // using a fixed salt.
        Random r = kb.getTimeBasedRandom(agent.getOcc(), 125590255966963L);

        List<OccTarget> randomizedTargets;
        // For a single request, one uniformly random pick is tried first. The rest are shuffled
        // only if that pick fails to path.
        if (count == 1) {
            OccTarget firstTested = availTargets.get(r.nextInt(availTargets.size()));
            List<OccTarget> result = makeSingleReservation(kb, agent, firstTested);
            if (!result.isEmpty()) return result;

            // remaining to test
            randomizedTargets = new ArrayList<>(availTargets.size() - 1);
            for (OccTarget target : availTargets) {
                if (target != firstTested) {
                    randomizedTargets.add(target);
                }
            }
        } else {
            randomizedTargets = new ArrayList<>(availTargets);
        }

        Collections.shuffle(randomizedTargets, r);

        List<OccTarget> result = new ArrayList<>(count);
        // Candidates are tried in shuffled order until count requests have succeeded. Every failed
        // attempt marks that target unreachable through getDist.
        for (int m = 0; m < randomizedTargets.size() && result.size() < count; ++m) {
            OccTarget target = randomizedTargets.get(m);
            result.addAll(makeSingleReservation(kb, agent, target));
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /** Picks up to d_reserveCounts reservations from the available locations, preferring nearest.
     * Assumes that reservations are needed.
     * @return empty set if impossible, or result of available reservations.
     */
    private List<OccTarget> makeReservationsToNearest(KB kb, OccAgent agent, List<OccTarget> availLocs, int count) {
        int maxReservations = Math.min(availLocs.size(), d_reserveCounts);
        Set<OccTarget> locsSet = new LinkedIdentityHashSet<>(availLocs);
        boolean pathingToAll = availLocs.size() == maxReservations;
        Predicate<PathChange> pathFilter = getPathFilter(kb, agent);
        OccTargets occTargets = kb.getOccTargets();

        List<Pair<OccTarget, Double>> reservations = new ArrayList<>(maxReservations);

        while (!locsSet.isEmpty() && reservations.size() < maxReservations) {
            // find path to point closest to target or to whole set
            PathGen.IPathGoal goal;
            Collection<OccTarget> goalLocs;
            if (pathingToAll) {
                // just a single target to test
                OccTarget next = (OccTarget)locsSet.iterator().next();
                goal = new PathGen.PointGoal(next.location);
                goalLocs = Collections.singleton(next);
            } else {
                goal = new PathGen.MultiPointGoal(theUtil.map(locsSet, loc -> loc.location));
                goalLocs = locsSet;
            }
            Pair<OccTarget, Double> result = getDist(kb, agent, goal, pathFilter, goalLocs);
            if (result == null) {
                if (pathingToAll) {
                    // failed to path to this target - remove from the set
                    locsSet.removeAll(goalLocs);
                } else {
                    return Collections.emptyList();
                }
            } else {
                OccTarget target = result.v1;
                reservations.add(new Pair<>(target, result.v2));
                locsSet.remove(target);
            }
        }
        if (reservations.isEmpty()) {
            return Collections.emptyList();
        }
        // Requests are sent in ascending order of path length, after all paths have been found.
        Collections.sort(reservations, (e1,e2) -> Double.compare(e1.v2, e2.v2));
        reservations.forEach(entry -> occTargets.requestReservation(kb, agent, entry.v1, entry.v2, ReservationType.SINGLE));
        return new ArrayList<>(theUtil.map(reservations, entry -> entry.v1));
    }

    @Override
    public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
        Steer result = super.steer(world, agent, seek);
        // remember the chosen target once the steer is applied
        if (d_chosenTarget != null) {
            return result.applyPostOp(new SetMostRecentTargetOp(d_chosenTarget));
        }
        return result;
    }

    /**
     * Post-op that stores a fixed target as the occupant's most recent occupancy target when
     * applied.
     */
    private static class SetMostRecentTargetOp implements Steer.IPostOp {
        private static final long serialVersionUID = 1L;
        public final OccTarget target;
        public SetMostRecentTargetOp(OccTarget target) {
            this.target = target;
        }
        @Override
        public void accept(KB t, OccAgent oa) {
            oa.getOcc().mostRecentOccTarget = target;
        }
    }
}
