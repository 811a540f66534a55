/*
 * Coordinates an assistant agent that helps clients who need assisted evacuation. The outer goal
 * is bound to a team, and begin() registers the agent with that team through a per-agent Instance.
 * Each client becomes a single-occupant goal held in a priority queue, and preMove and update
 * alternate through a small cycle: reserve a spot at the best client, confirm the spot, run an
 * attach sub-goal, then switch to a passive sub-goal while attached. Clients that are fully
 * reserved or should detach move to a separate team-goal list. The Instance finishes only when
 * both its own queue and the team are done.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.geom.Util;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Seek goal shared by every assistant of one team; all per-agent state lives in Instance.
 */
public class AssistOccupantsGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;
    public final AssistedEvacTeam team;

    public AssistOccupantsGoal(AssistedEvacTeam team){
        this.team = team;
    }

    /**
     * Two goals are equal only when they refer to the very same team object, so assistants of one
     * team share a single goal identity.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this ||
                (obj instanceof AssistOccupantsGoal &&
                        ((AssistOccupantsGoal)obj).team == team);
    }

    /**
     * Uses the identity hash of the team, which keeps hashCode consistent with the reference
     * comparison in equals.
     */
    @Override
    public int hashCode() {
        return 0x6384fe ^ System.identityHashCode(team);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    /**
     * Constructing the Instance also adds the agent to the team's assistants; end() removes it
     * again.
     */
    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this, kb, agent);
    }

    /**
     * Per-assistant state machine. preMove performs pending reservations and attachments, and
     * update reacts to their outcomes on the following call. Many fields are flags that carry a
     * decision from one of these calls into the next.
     */
    public static class Instance implements ISeekGoalInstance, Serializable {
        private static final long serialVersionUID = 1L;
        private final AssistOccupantsGoal d_goal;
        private static final PrintState PRINT_STATE = PrintState.NONE;
        /**
         * Minimum simulated time between full recomputations of client distances in calcDistances.
         */
        private static final double CALC_STEP = 1.0;

        private AssistSingleOccupantGoal currentGoal;
        private PriorityQueue<AssistSingleOccupantGoal> goals;
        private KB kb;
        private OccAgent agent;
        private boolean isFinished = false;
        private boolean isWaiting = false;

        /**
         * needsNewSteering is consumed and cleared by needsNewSteeringBehavior.
         * checkingReservation makes update check goToAgent for a confirmed spot.
         */
        private boolean needsNewSteering;
        private boolean checkingReservation;
        private AssistedEvacClientAgent goToAgent;
        /**
         * newCurrentGoal holds the reserved goal until update confirms the spot and promotes it to
         * currentGoal. distanceMap caches path lengths and is cleared at the start of each
         * preMove.
         */
        private AssistSingleOccupantGoal newCurrentGoal;
        private Map<OccAgent, Double> distanceMap;
        /**
         * Pending actions recorded in update and carried out in the next preMove: a reservation to
         * make, a reservation to cancel first, and a client to attach to.
         */
        private AssistSingleOccupantGoal toReserveGoal;
        private OccAgent toCancelReservation;
        private AssistedEvacClientAgent toAttachToAgent;

        /**
         * Cleared by updateGoals when no queued client needs exactly one attached agent;
         * findClosestSingleAgentGoal then skips its search.
         */
        private boolean includesSingleAgentGoals = true;
        private ArrayList<AssistSingleOccupantGoal> teamGoals;
        private boolean teamIsFinished;
        private ISteeringBehavior waitGoalBehavior;
        /**
         * Room the agent idles in while waiting. It starts as the agent's node at construction and
         * later moves to the node of the last client served or left.
         */
        private ANode d_waitingRoom;
        private ArrayList<AssistSingleOccupantGoal> myReservations;
        private boolean endCurrentGoal = false;
        private boolean turnPassive = false;
        private Pair<Point3d, ISteeringBehavior> idleSeek;
        /**
         * Negative infinity makes the first calcDistances call always recompute.
         */
        private double nextCalcTime = Double.NEGATIVE_INFINITY;

        public Instance(AssistOccupantsGoal goal, KB kb, OccAgent agent) {
            this.d_goal = goal;
            this.kb = kb;
            this.agent = agent;
            this.distanceMap = new IdentityHashMap<>();
            this.teamGoals = new ArrayList<>();
            this.myReservations = new ArrayList<>();
            this.goals = new PriorityQueue<>();
            this.d_waitingRoom = agent.getOcc().curNode;
            // Registration with the team happens here, not in begin, so every Instance created is
            // counted as an assistant.
            d_goal.team.addAssistant(agent);
        }

        @Override
        public AssistOccupantsGoal getGoal() {
            return d_goal;
        }

        /**
         * The assist goal can never be interrupted by another goal.
         */
        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return false;
        }

        private void addGoal(AssistSingleOccupantGoal g){
            assert !goals.contains(g);
            goals.add(g);
        }

        /**
         * Util.containsAny is only checked under assertions; duplicates would otherwise be queued
         * twice.
         */
        private void addManyGoals(Collection<AssistSingleOccupantGoal> g){
            assert !Util.containsAny(goals, g);
            goals.addAll(g);
        }

        private void addTeamGoal(AssistSingleOccupantGoal g){
            assert !teamGoals.contains(g);
            teamGoals.add(g);
        }

        private void addManyTeamGoals(Collection<AssistSingleOccupantGoal> g){
            assert !Util.containsAny(teamGoals, g);
            teamGoals.addAll(g);
        }

        /**
         * Wraps each new assist request in its own single-occupant goal and reopens the goal.
         * Clearing isFinished, isWaiting and teamIsFinished makes update and isWaiting treat the
         * agent as active again. An empty collection leaves all state untouched.
         */
        public void addGoals(Collection<AssistedEvacTeam.AssistInfo> assistInfo) {
            if(assistInfo.isEmpty())
                return;
            for (AssistedEvacTeam.AssistInfo ainfo : assistInfo) {
                AssistSingleOccupantGoal g = new AssistSingleOccupantGoal(d_goal.team, ainfo, agent, kb);
                addGoal(g);
            }
            isFinished = false;
            isWaiting = false;
            teamIsFinished = false;
        }

        /**
         * Drops every goal whose client is in agents from the queue, the team goals and the
         * reservation list. A non-Set argument is first copied into an identity set so that
         * membership tests stay constant time and compare by reference.
         */
        public void removeGoals(Collection<OccAgent> agents) {
            Set<OccAgent> agentSet = agents instanceof Set ? (Set<OccAgent>)agents : new IdentityHashSet<>(agents);
            Predicate<AssistSingleOccupantGoal> removeCond = g -> agentSet.contains(g.getGoToAgent());
            goals.removeIf(removeCond);
            teamGoals.removeIf(removeCond);
            myReservations.removeIf(removeCond);
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            // While waiting, one behavior is built lazily and reused until setWaitingRoom discards
            // it. With reactive steering the agent idles within the waiting room; otherwise it
            // arrives at its own current location.
            if(isWaiting()){
                if(waitGoalBehavior == null){
                    waitGoalBehavior = kb.getParams().reactive_steering?
                            new RoomSeekArea(Collections.singleton(d_waitingRoom)).getIdleSteer(kb, occ, IdleParams.DEFAULT) :
                            new Arrive(occ.getLoc(), null);
                }
                return waitGoalBehavior;
            }
            // With no client, the agent idles around its current point. The behavior is cached
            // with the position it was built at and rebuilt only after a move beyond 1e-6 in some
            // coordinate. The old behavior is finished before it is replaced.
            if(currentGoal == null) {
                if(idleSeek == null || !idleSeek.v1.epsilonEquals(occ.getPos(), 1e-6)){
                    if(idleSeek != null && idleSeek.v2 != null){
                        idleSeek.v2.done(kb, occ, false);
                    }
                    idleSeek = new Pair<>(occ.getPos(), new PointSeekArea(occ.getLoc(), 1.0, 0).getIdleSteer(kb, occ, IdleParams.DEFAULT));
                }
                return idleSeek.v2;
            }
            // Delegates to the sub-goal for the client's current state, attach or passive.
            return currentGoal.getCurrentGoal().generateSteeringBehavior(kb, occ);
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // Both the agent's own queue and the team must be done; isFinished alone still leaves
            // the agent waiting, as isWaiting shows.
            return isFinished && teamIsFinished;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            // Deregisters from the team before the exit area is computed.
            d_goal.team.removeAssistant(occ);
            printState(() -> "Agent " + occ.getOcc().name + " finished assisting occupants");
            return getSeekArea(kb, occ);
        }

        @Override
        public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            if(isWaiting()){
                return IGoalInstance.unknownIdleStatus();
            }
            return null;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            // Without a client, waiting counts as progress so the agent is not treated as stuck.
            // Passive mode always reports no progress, and otherwise the attach sub-goal decides.
            if(currentGoal == null){
                return isWaiting ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
            }
            if(currentGoal.state.equals(AssistSingleOccupantGoalState.PASSIVE_MODE))
                return IProgressNote.NOT_PROGRESSING;
            return currentGoal.attachToAgentGoalInstance.getProgress(kb, occ);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        /**
         * Runs before movement each step. A pending reservation (with its optional cancellation)
         * is performed alone and returns early, so attachment and sub-goal work wait until update
         * has checked the reservation. Otherwise a pending attachment is made, and the current
         * sub-goal is advanced and checked for completion, or a new client is chosen when there is
         * none.
         */
        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            // Distances are recomputed at most once per step because the cache is cleared here.
            distanceMap.clear();
            if(toReserveGoal != null){
                if(toCancelReservation != null) {
                    // Cancelling first frees the spot at the old client before the new request is
                    // made.
                    cancelReservation(toCancelReservation);
                    toCancelReservation = null;
                }
                makeReservation(toReserveGoal);
                return;
            }
            if (toAttachToAgent != null){
                // Set by update when the agent turns passive; the client is told to attach this
                // agent at the attach point of the finished attach sub-goal.
                if(toAttachToAgent.attachAgent(agent, currentGoal.getAttachPoint()))
                    printState(()-> "vehicle " + toAttachToAgent + " attached to agent " + agent.getOcc().name);
                toAttachToAgent = null;
            }
            if(currentGoal != null) {
                currentGoal.getCurrentGoal().preMove(kb, agent, dt);
                // Reaching the attach sub-goal does not end the client goal. It requests the
                // switch to passive mode, which update carries out.
                if(currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) && currentGoal.getCurrentGoal().isReached(kb, agent)){
                    printState(() -> "agent " + agent.getOcc().name + " is attached to " + currentGoal.getGoToAgent().getOcc().name +
                            ", turn passive mode on");
                    endCurrentGoal = true;
                    turnPassive = true;
                }
                // In ATTACH_TO_AGENT state isReached is always false, so this only fires once the
                // passive sub-goal is reached.
                if(currentGoal.isReached(kb, agent))
                    endCurrentGoal = true;
            }
            else
                getNewCurrentGoal();
        }

        /**
         * With PRINT_STATE fixed to NONE nothing is printed. The Supplier keeps message strings
         * from being built unless a mode matches. The condition reads as ALL, or SELECTED together
         * with a selected agent.
         */
        private void printState(Supplier<String> message){
            if(PRINT_STATE == PrintState.ALL || PRINT_STATE == PrintState.SELECTED && agent.isSelected())
                System.out.println(kb.getCurrentSimTime() + "\t" + message.get());
        }

        /**
         * Applies the decisions staged by preMove in a fixed order: handle an empty queue, close
         * or convert the finished sub-goal, re-sort goals into queue and team lists, check the
         * team when finished, then confirm or switch a pending reservation.
         */
        @Override
        public ISeekArea update(KB kb, OccAgent agent) {
            boolean beforeIdling = isWaiting();
            // The returned seek area is the current room only on the call where the agent starts
            // waiting. Every other call returns null.
            Supplier<ISeekArea> getEndSeekArea = () -> {
                boolean nowIdling = isWaiting();
                if(nowIdling && !beforeIdling)
                    return IGoalInstance.getCurrentAreaAsRoom(kb, agent);
                return null;
            };
            // An empty queue with no client either finishes the agent, when the team is finished,
            // or puts it into waiting. The call returns early only when there are also no team
            // goals to watch.
            if (!isFinished && currentGoal == null && goals.isEmpty()) {
                if (d_goal.team.isFinished())
                    isFinished = true;
                else
                    isWaiting = true;
                needsNewSteering = true;
                if (teamGoals.isEmpty())
                    return getEndSeekArea.get();
            }
            if(endCurrentGoal) {
                endCurrentGoal = false;
                needsNewSteering = true;
                if(currentGoal != null){
                    currentGoal.getCurrentGoal().end(kb, agent);
                    // Turning passive keeps the goal as currentGoal, schedules the physical
                    // attachment for the next preMove and stops reservation checks, since the spot
                    // is now in use.
                    if(turnPassive){
                        currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
                        turnPassive = false;
                        toAttachToAgent = goToAgent;
                        checkingReservation = false;
                        printState(()-> "Agent" + agent.getOcc().name +" turning passive");
                    }
                    else {
                        // A finished passive goal removes the client from the team entirely. The
                        // agent then waits in the room where the client was.
                        goals.remove(currentGoal);
                        d_goal.team.removeClient(currentGoal.getGoToAgent());
                        setWaitingRoom(currentGoal.getGoToAgent().getOcc().curNode, agent);
                        printState(() -> "Agent" + agent.getOcc().name + " turning active again after: " +
                                currentGoal.getGoToAgent().getOcc().name);
                        currentGoal = null;
                    }
                }
            }
            // Must run before the finished check so that team goals reflect the current
            // reservation state.
            updateGoals();
            if(!goals.isEmpty())
                isFinished = false;
            // When the queue is exhausted, team goals are inspected. The team is finished only if
            // every remaining client is fully occupied. A client that is still assisted but not
            // fully reserved reopens the agent and stages a reservation there for the next
            // preMove.
            if(isFinished){
                boolean teamIsFinished = true;
                for(AssistSingleOccupantGoal g : teamGoals){
                    if(!g.getGoToAgent().getAssistedEvacClientModule().get().isFullyOccupied())
                        teamIsFinished = false;
                    if(!shouldDetach(g)) {
                        if (!g.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved()) {
                            isFinished = false;
                            toReserveGoal = g;
                        }
                    }
                }
                this.teamIsFinished = teamIsFinished;
                return getEndSeekArea.get();
            }
            // Confirms the reservation made in makeReservation. A null spot means none has been
            // granted yet; the check stays on and repeats on later updates.
            if (checkingReservation){
                printState(() -> "Agent " + agent.getOcc().name + " checking reservation: " + goToAgent.getOcc().name);
                ITpSource goToSpot = goToAgent.getReservedSpot(agent);
                if (goToSpot == null) {
                    needsNewSteering = true;
                    printState(() -> "Agent " + agent.getOcc().name + " no free spot at: " + goToAgent.getOcc().name);
                    return getEndSeekArea.get();
                }
                // A client with only some reservations may wait a long time, so the agent looks
                // for a better goal. It prefers another partially reserved client, then a client
                // missing just one reservation. With neither, it stays.
                if(goToAgent.isPartiallyReserved()) {
                    // Decide whether to give up this partially reserved client for another goal
                    Supplier<AssistSingleOccupantGoal> getSwitchToGoal = () -> {
                        AssistSingleOccupantGoal nextGoal = findClosestPartiallyOccupiedGoal();
                        if (nextGoal == null) {
                            nextGoal = findClosestSingleAgentGoal();
                            if(nextGoal == null) {
                                printState(() -> "Agent " + agent.getOcc().name + " will assist a partially reserved agent: " +
                                        goToAgent.getOcc().name);
                                return null;
                            }
                            else
                                return nextGoal;
                        }
                        AssistSingleOccupantGoal ngoal = nextGoal;
                        printState(() -> "Agent " + agent.getOcc().name + " considering assisting: " + ngoal.getGoToAgent().getOcc().name);
                        // For example, if this client still misses 2 attached agents and the
                        // candidate misses 1, the candidate is nearer completion and the agent
                        // switches. With equal counts, the candidate with more attached agents
                        // wins.
                        int myMissing = goToAgent.getMissingAttachedAgentsCount();
                        int theirMissing = nextGoal.getGoToAgent().getAssistedEvacClientModule().get().getMissingAttachedAgentsCount();
                        if(theirMissing < myMissing ||
                                (theirMissing == myMissing && nextGoal.getGoToAgent().getAssistedEvacClientModule().get().getAttachedAgentsCount() > goToAgent.getAttachedAgentsCount()))
                            return nextGoal;
                        // Reads another assistant's cached distance through its current goal
                        // instance. Agents not running this goal count as infinitely far.
                        BiFunction<OccAgent, OccAgent, Double> getDistToClient = (oa, client) -> {
                            IGoalInstance ginst = AiUtil.getCurrentGoalInstance(oa);
                            assert ginst instanceof Instance;
                            if (!(ginst instanceof Instance))
                                return Double.POSITIVE_INFINITY;
                            return ((Instance) ginst).getDistanceTo(client);
                        };
                        // myDistance is the shortest distance from any agent holding a spot here
                        // to the candidate. theirDistance is the shortest distance from the
                        // candidate's reservers to this client. The switch happens when this side
                        // is closer to the candidate, or on a tie when the candidate has higher
                        // priority.
                        double myDistance = Double.MAX_VALUE;
                        for (OccAgent oa : goToAgent.getReservedSpots()) {
                            double d = getDistToClient.apply(oa, nextGoal.getGoToAgent());
                            if (d < myDistance)
                                myDistance = d;
                        }
                        double theirDistance = Double.MAX_VALUE;
                        for (OccAgent oa : nextGoal.getGoToAgent().getAssistedEvacClientModule().get().getReservedSpots()) {
                            double d = getDistToClient.apply(oa, goToAgent.getOccAgent());
                            if (d < theirDistance)
                                theirDistance = d;
                        }
                        double mdist = myDistance;
                        double tdist = theirDistance;
                        printState(() -> "Agent " + agent.getOcc().name + " my dist: " + mdist + " their dist: " + tdist);

                        if (myDistance < theirDistance ||
                                (myDistance == theirDistance &&
                                        nextGoal.getGoToAgent().getPriority(kb) > goToAgent.getOccAgent().getPriority(kb))) {
                            return nextGoal;
                        }
                        printState(() -> "Agent " + agent.getOcc().name + " will wait at " + goToAgent.getOcc().name);
                        return null;
                    };
                    // A chosen switch is only staged: preMove cancels this reservation and
                    // reserves the new goal.
                    AssistSingleOccupantGoal nextGoal = getSwitchToGoal.get();
                    if (nextGoal != null) {
                        toReserveGoal = nextGoal;
                        toCancelReservation = goToAgent.getOccAgent();
                        printState(() -> "Agent " + agent.getOcc().name + " will switch to " + nextGoal.getGoToAgent().getOcc().name);
                    }
                }
                // No switch, so the reservation is accepted and the reserved goal becomes the
                // current client. If the client is still only partially reserved, the check stays
                // on so a switch can still be considered on later updates.
                if(toReserveGoal == null) {
                    needsNewSteering = true;
                    currentGoal = newCurrentGoal;
                    isWaiting = false;
                    goals.remove(currentGoal);
                    printState(() -> "Agent " + agent.getOcc().name + " assisting: " + currentGoal.getGoToAgent().getOcc().name +
                            " at spot: " + goToSpot.getTriPoint());
                    checkingReservation = currentGoal.getGoToAgent().getAssistedEvacClientModule().get().isPartiallyReserved();
                }
                else if(currentGoal != null){
                    currentGoal.reset();
                    assert !teamGoals.contains(currentGoal);
                    addGoal(currentGoal);
                    currentGoal = null;
                }
            }
            return getEndSeekArea.get();
        }

        /**
         * Polls the queue in priority order until it finds another client that is partially
         * reserved. It then puts back every polled goal, including the match, so the queue keeps
         * the same goals. Returns null if none match.
         */
        private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal() {
            AssistSingleOccupantGoal possibleNextGoal = null;
            ArrayList<AssistSingleOccupantGoal> polledGoals = new ArrayList<>();
            while (!goals.isEmpty()) {
                AssistSingleOccupantGoal g = goals.poll();
                OccAgent a = g.getGoToAgent();
                if (!a.equals(goToAgent.getOccAgent()) && a.getAssistedEvacClientModule().get().isPartiallyReserved()) {
                    possibleNextGoal = g;
                    polledGoals.add(g);
                    break;
                } else polledGoals.add(g);
            }
            addManyGoals(polledGoals);
            return possibleNextGoal;
        }

        /**
         * Same polling scheme, matching clients missing exactly one reservation. It is skipped
         * entirely when updateGoals found no client needing a single agent.
         */
        private AssistSingleOccupantGoal findClosestSingleAgentGoal() {
            if(!includesSingleAgentGoals)
                return null;
            AssistSingleOccupantGoal possibleNextGoal = null;
            ArrayList<AssistSingleOccupantGoal> polledGoals = new ArrayList<>();
            while (!goals.isEmpty()) {
                AssistSingleOccupantGoal g = goals.poll();
                OccAgent a = g.getGoToAgent();
                if (!a.equals(goToAgent.getOccAgent()) && a.getAssistedEvacClientModule().get().getMissingReservationCount() == 1) {
                    possibleNextGoal = g;
                    polledGoals.add(g);
                    break;
                } else polledGoals.add(g);
            }
            addManyGoals(polledGoals);
            return possibleNextGoal;
        }

        /**
         * A goal belongs in the team list when its client is fully reserved or is no longer to be
         * assisted.
         */
        private boolean isTeamGoal(AssistSingleOccupantGoal g) {
            return g.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved() || shouldDetach(g);
        }

        /**
         * Moves team goals out of the queue and keeps only those whose client is still a team
         * client. Goals whose client left the team are dropped. The pass also records whether a
         * single-agent client remains. A second pass returns team goals that stopped qualifying,
         * for example after a cancelled reservation, to the queue.
         */
        private void updateGoals() {
            boolean includesSingleAgentGoals = false;
            List<AssistSingleOccupantGoal> newTeamGoals = new ArrayList<>();
            for (Iterator<AssistSingleOccupantGoal> it = goals.iterator(); it.hasNext(); ) {
                AssistSingleOccupantGoal g = it.next();
                if (isTeamGoal(g)) {
                    it.remove();
                    if(isClient(g))
                        newTeamGoals.add(g);
                } else if(g.getGoToAgent().getAssistedEvacClientModule().get().getRequiredAttachedAgentsCount() == 1)
                    includesSingleAgentGoals = true;
            }
            this.includesSingleAgentGoals = includesSingleAgentGoals;
            for (Iterator<AssistSingleOccupantGoal> it = teamGoals.iterator(); it.hasNext(); ) {
                AssistSingleOccupantGoal g = it.next();
                if (!isTeamGoal(g)) {
                    it.remove();
                    addGoal(g);
                }
            }
            addManyTeamGoals(newTeamGoals);
        }

        private boolean shouldDetach(AssistSingleOccupantGoal singleGoal) {
            return shouldDetach(singleGoal.getGoToAgent());
        }

        /**
         * True when the agent is no longer a team client, or when its assisted-evacuation module
         * asks for detachment.
         */
        public boolean shouldDetach(OccAgent goToAgent) {
            return !isClient(goToAgent) || (goToAgent.getAssistedEvacClientModule().isPresent() && goToAgent.getAssistedEvacClientModule().get().shouldDetach());
        }

        private boolean isClient(OccAgent goToAgent) {
            return d_goal.team.clients.containsKey(goToAgent);
        }

        private boolean isClient(AssistSingleOccupantGoal singleGoal) {
            return isClient(singleGoal.getGoToAgent());
        }

        /**
         * Refreshes distances if due, then reserves the head of the queue, which is the best goal
         * by compareTo.
         */
        private void getNewCurrentGoal() {
            if(goals.isEmpty())
                return;
            calcDistances();
            AssistSingleOccupantGoal newGoal = goals.peek();
            makeReservation(newGoal);
        }

        /**
         * Sends a reservation request carrying this agent's distance and records it so that
         * processLost can cancel it. Setting checkingReservation makes the next update look for
         * the granted spot. Clearing toReserveGoal marks the staged reservation as done.
         */
        private void makeReservation(AssistSingleOccupantGoal newGoal) {
            goToAgent = newGoal.ainfo.agent.getAssistedEvacClientModule().get();
            printState(() -> "Agent " + agent.getOcc().name + " reserving spot: " + goToAgent.getOcc().name);
            goToAgent.requestReservation(agent, getDistanceTo(goToAgent.getOccAgent()));
            myReservations.add(newGoal);
            checkingReservation = true;
            toReserveGoal = null;
            newCurrentGoal = newGoal;
        }

        private void cancelReservation(OccAgent goToAgent) {
            if(goToAgent.getAssistedEvacClientModule().get().cancelReservation(agent))
                printState(()-> "Agent " + agent.getOcc().name + " canceling reservation with " + goToAgent.getOcc().name);
        }

        /**
         * Throttled by CALC_STEP. For example, a call at time 10.3 sets the next allowed time to
         * 11.3, and earlier calls return at once. The queue is rebuilt rather than updated because
         * a PriorityQueue places an element only when it is inserted, so a changed distance would
         * otherwise not move it.
         */
        private void calcDistances() {
            if(kb.getCurrentSimTime() < nextCalcTime){
                return;
            }
            nextCalcTime = kb.getCurrentSimTime() + CALC_STEP;
            PriorityQueue<AssistSingleOccupantGoal> newQueue = new  PriorityQueue<>();
            for(AssistSingleOccupantGoal g: new ArrayList<>(goals)){
                g.distance = getDistanceTo(g.getGoToAgent());
                newQueue.add(g);
            }
            goals = newQueue;
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            // A waiting agent returns no seek area here; its idle area comes from update's
            // transition check.
            if(isWaiting())
                return null;
            if (currentGoal == null)
                return IGoalInstance.getCurrentAreaAsPoint(kb, occ);
            return currentGoal.getCurrentGoal().getSeekArea(kb, occ);
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
            // One pending request is reported once and then cleared. Otherwise the active sub-goal
            // decides.
            if(needsNewSteering){
                needsNewSteering = false;
                return true;
            }
            if(currentGoal == null)
                return false;
            return currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, occ);
        }

        @Override
        public String toString() {
            if(currentGoal != null)
                return currentGoal.toString();
            return "Assist occupants: no current goal" ;
        }

        /**
         * One client to assist, moving from attaching to passive mode. Ordering puts clients with
         * more attached agents first, then those earlier in the team's client order, then nearer
         * ones.
         */
        public static class AssistSingleOccupantGoal implements Serializable, Comparable<AssistSingleOccupantGoal>{
            private static final long serialVersionUID = -2265054545928777934L;
            public final AssistedEvacTeam team;
            public final AssistedEvacTeam.AssistInfo ainfo;

            /**
             * Position in the team's client order, or Integer.MAX_VALUE for clients not listed, so
             * they sort after all listed ones.
             */
            private final int priority;
            private final KB kb;
            private final OccAgent agent;

            /**
             * Path length to the client, written by calcDistances and used by compareByDistance;
             * reset sets it to 0.
             */
            public double distance;
            private AttachToAgentGoal.AttachToAgentGoalInstance attachToAgentGoalInstance;
            private PassiveModeGoal.PassiveModeGoalInstance passiveModeGoalInstance;
            private AssistSingleOccupantGoalState state;
            private boolean isReachedByAny;

            public AssistSingleOccupantGoal(AssistedEvacTeam team, AssistedEvacTeam.AssistInfo ainfo, OccAgent agent, KB kb) {
                this.team = team;
                this.ainfo = ainfo;
                this.kb = kb;
                this.agent = agent;
                this.priority = team.clientOrder.getOrDefault(ainfo.agent.getId(), Integer.MAX_VALUE);
                reset();
            }

            /**
             * Returns to the attach state and drops both sub-goal instances, so they restart fresh
             * when next requested.
             */
            private void reset() {
                distance = 0;
                attachToAgentGoalInstance = null;
                passiveModeGoalInstance = null;
                isReachedByAny = false;
                state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
            }

            private OccAgent getGoToAgent() {
                return ainfo.agent;
            }

            /**
             * The attach point is the point source of the go-to goal inside the attach sub-goal,
             * which is created first if needed.
             */
            private ITpSource getAttachPoint() {
                initAttachToAgentGoalInstance();
                return attachToAgentGoalInstance.getGoToAgentGoalInstance().getGoal().ptSrc;
            }

            /**
             * The attach state never counts as reached here; the outer goal handles its completion
             * by turning passive. In passive mode the sub-goal's result is used.
             */
            private boolean isReached(KB kb, OccAgent occ) {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        return false;
                    case PASSIVE_MODE:
                        initPassiveModeGoalInstance();
                        boolean ret = passiveModeGoalInstance.isReached(kb, occ);
                        if(ret)
                            isReachedByAny = true;
                        return ret;
                    default:
                        assert false;
                        return false;
                }
            }

            /**
             * Sub-goal instances are created lazily from the assist info's goal definitions on
             * first access in each state.
             */
            public IGoalInstance getCurrentGoal() {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return attachToAgentGoalInstance;
                    case PASSIVE_MODE:
                        initPassiveModeGoalInstance();
                        return passiveModeGoalInstance;
                    default:
                        assert false;
                        return null;
                }
            }

            /**
             * If clientOrder is empty, distance alone breaks ties in attached counts; otherwise
             * order priority comes first, and distance breaks the remaining ties.
             */
            @Override
            public int compareTo(AssistSingleOccupantGoal other) {
                int comp = compareByAttachedOccs(other);
                if(comp != 0)
                    return comp;
                if(team.clientOrder.isEmpty())
                    return compareByDistance(other);
                return orderByInputPreference(other);
            }

            /**
             * Reversed subtraction puts more attached agents first. For example, with 2 attached
             * here and 0 in other, the result is 0 - 2 = -2, so this goal sorts ahead.
             */
            private int compareByAttachedOccs(AssistSingleOccupantGoal other) {
                return other.ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount() - ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount();
            }

            private int orderByInputPreference(AssistSingleOccupantGoal other){
                int result = Integer.compare(priority, other.priority);
                if(result == 0)
                    return compareByDistance(other);
                return result;
            }

            private int compareByDistance(AssistSingleOccupantGoal other) {
                return Double.compare(distance, other.distance);
            }

            @Override
            public String toString() {
                return agent.getOcc().name + "->" + getGoToAgent().getOcc().name;
            }

            private void initAttachToAgentGoalInstance() {
                if(attachToAgentGoalInstance != null)
                    return;
                attachToAgentGoalInstance = ainfo.attach.begin(kb, agent);
            }

            private void initPassiveModeGoalInstance() {
                if (passiveModeGoalInstance != null)
                    return;
                passiveModeGoalInstance = ainfo.passive.begin(kb, agent);
            }
        }

        public enum AssistSingleOccupantGoalState{
            ATTACH_TO_AGENT,
            PASSIVE_MODE
        }

        /**
         * Path length from this agent to the other agent's current triangle and location, cached
         * until the next preMove. Unreachable agents get positive infinity.
         */
        public Double getDistanceTo(OccAgent goToAgent) {
            return distanceMap.computeIfAbsent(goToAgent, a ->{
                TriPoint tp = new TriPoint(goToAgent.getOcc().tri, goToAgent.getOcc().loc);
                Shortest planner = new Shortest(new PathGen.PointGoal(tp), false);
                if(planner.getPath(kb, agent, true) == null)
                    return Double.POSITIVE_INFINITY;
                return planner.getPath(kb, agent, true).length(false);
            });
        }
        /**
         * The agent also waits after finishing its own queue while the team is not yet finished.
         */
        public boolean isWaiting(){
            return isWaiting || isFinished && !teamIsFinished;
        }

        private enum PrintState{
            ALL, NONE, SELECTED
        }

        /**
         * Returns a goal to the queue in its reset state, taking it out of the team goals. A goal
         * already queued is left as it is.
         */
        private void reAddGoal(AssistSingleOccupantGoal g){
            if(!goals.contains(g)){
                teamGoals.remove(g);
                g.reset();
                addGoal(g);
            }
            else
                assert !teamGoals.contains(g);
        }

        @Override
        public void processLost(KB kb, OccAgent agent) {
            myReservations.forEach(r -> {
                cancelReservation(r.getGoToAgent());
                reAddGoal(r);
            });
            currentGoal = null;
            setWaitingRoom(agent.getOcc().curNode, agent);
        }

        /**
         * A null room falls back to the agent's node. The old waiting behavior is finished and
         * cleared so that generateSteeringBehavior builds a new one for the new room.
         */
        private void setWaitingRoom(ANode room, OccAgent agent) {
            d_waitingRoom = room != null? room : agent.getOcc().curNode;
            if(waitGoalBehavior != null){
                waitGoalBehavior.done(kb, agent, false);
            }
            waitGoalBehavior = null;
        }

        /**
         * Client currently being attached to or accompanied, or null if none.
         */
        public OccAgent getCurrentClient(){
            return currentGoal == null ? null : currentGoal.getGoToAgent();
        }
    }
}
