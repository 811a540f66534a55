/*
 * Models the waiting line at one door node between two rooms, with a separate ordered queue for
 * each direction: POSITIVE moves from r2 into r1 and NEGATIVE from r1 into r2. Agents join through
 * enter, and updateQueue, called once per time step, releases at most one head at intervals set by
 * the flowrate and formation size, or two heads when they swap through a full room, alternating
 * directions once a release has happened. exit drops a whole formation from queue tracking and
 * either passes the leader to exitQueue at once or, when a wait-time distribution is set, holds it
 * until releaseWaitingAgents frees it at its scheduled time. Per-direction counters record how
 * many agents passed.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class DoorQueue implements Serializable {

    static final long serialVersionUID=1L;


    /**
     * Effective door width; getNominalFlowrate multiplies it by 1.32 before capping it at the
     * maximum flowrate.
     */
    private double d_effWidth;

    /**
     * Null means the KB default flowrate is used; see getFinalFlowrate.
     */
    private IDoorFlowrate d_flowrate;
    private ANode    d_node;

    private ANode    d_r1    ;
    private ANode    d_r2    ;

    /**
     * Agents heading POSITIVE, into r1, ordered by arrival time, then priority snapshot, then
     * agent id; the first element is the next to leave.
     */
    private final NavigableSet<EnqueuedOcc> d_queue1   ;
    /**
     * Same ordering for agents heading NEGATIVE, into r2.
     */
    private final NavigableSet<EnqueuedOcc> d_queue2   ;
    /**
     * Keyed by agent identity and holding only agents that sit in one of the two queues, so an
     * entry must be removed here whenever it leaves a queue.
     */
    private final Map<OccAgent,EnqueuedOcc> d_allEnqueued;
    /**
     * Counts releases in the POSITIVE direction; d_r2Usage does the same for NEGATIVE.
     */
    private final UsageHistory              d_r1Usage  ;
    private final UsageHistory              d_r2Usage  ;
    /**
     * Starts at negative infinity so the first head can leave at its own arrival time.
     */
    private double                          d_tPrevRelease;
    /**
     * Direction of the last regular release; while set, isNext favours the other direction so the
     * queues alternate. It is reset to null when the door empties or is physically closed.
     */
    private DoorDir                         d_prevDir;
    /**
     * Optional delay distribution; when present, released agents are held in the waiting maps
     * before exitQueue is called.
     */
    private final IDistributedVal<UnitDouble> d_waitTime;
    /**
     * Held agents grouped by (scheduled release time, destination node); the empty-map placeholder
     * is replaced by a LinkedHashMap on first use.
     */
    private Map<Pair<Double,ANode>,Set<OccAgent>> d_waitingAgents = Collections.emptyMap();
    /**
     * Reverse lookup from a held agent to its release key, kept in step with d_waitingAgents.
     */
    private Map<OccAgent,Pair<Double,ANode>>      d_revWaitingAgents = Collections.emptyMap();
    /**
     * Formation list for each held leader whose formation has more than one member, so the
     * members' waiting flags can be cleared on release.
     */
    private Map<OccAgent,List<OccAgent>>          d_waitingAgentFormations = Collections.emptyMap();
    /**
     * Removal requests from removeFromQueue, mapped to the agent's queue direction and acted on in
     * the next updateQueue.
     */
    private HashMap<OccAgent, DoorDir> d_waitingForRemoval;

    public DoorQueue(Param p, ANode n, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth, IDistributedVal<UnitDouble> waitTime) {
        // Only fixed flowrates are accepted here.
        assert flowrate == null || flowrate instanceof IDoorFlowrate.Fixed;
        d_flowrate     = flowrate;
        d_node         = n;
        d_r1           = r1;
        d_r2           = r2;
        d_effWidth     = effWidth;
        d_waitTime     = waitTime;
        d_tPrevRelease = Double.NEGATIVE_INFINITY;
        d_prevDir      = null;
        d_queue1       = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_queue2       = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_allEnqueued  = new IdentityHashMap<>();
        d_r1Usage      = new UsageHistory();
        d_r2Usage      = new UsageHistory();
        d_waitingForRemoval = new HashMap<>();
    }




    /**
     * The position counts the entries ordered ahead of the agent in its own direction's queue, so
     * the head reports 0; an agent that is not queued gets null.
     */
    public QueuePosition getPosition(OccAgent agent) {
        EnqueuedOcc eo = d_allEnqueued.get(agent);
        if (eo==null) return null;
        int pos = getQueue(eo.dir).headSet(eo).size();
        return new QueuePosition(eo.dir,pos,eo.t);
    }

    public static final class QueuePosition {
        public final DoorDir dir;
        public final int     pos;
        public final double  t;
        public QueuePosition(DoorDir dir, int pos, double t) {
            this.dir = dir;
            this.pos = pos;
            this.t = t;
        }
    }







    public double getEffWidth() {return d_effWidth;}

    public IDoorFlowrate getFlowrate() {return d_flowrate;}

    /**
     * Replaces an unbounded rate when either side has an occupancy limit, so the release interval
     * (formation size divided by rate) becomes practically zero while agents still pass through
     * the queue.
     */
    private static final IDoorFlowrate s_largeFlowrate = new IDoorFlowrate.Fixed(Double.MAX_VALUE);

    public IDoorFlowrate getFinalFlowrate(KB kb) {
        IDoorFlowrate flowrate;
        if (d_flowrate == null) flowrate = kb.getDefaultFlowrate();
        else                    flowrate = d_flowrate; 
        if (!flowrate.isFinite(kb)) { 
            if ((d_r1 != null && d_r1.hasOccLimit())
                ||
                (d_r2 != null && d_r2.hasOccLimit())) flowrate = s_largeFlowrate;
        }
        return flowrate;
    }



    public double getMaxFlowrate(KB kb, DoorDir dir) {return getFinalFlowrate(kb).getMaxFlowrate(kb,this,dir);}
    /**
     * Width times 1.32, capped by the maximum; for example an effective width of 1.0 gives 1.32
     * unless the maximum flowrate is lower.
     */
    public double getNominalFlowrate(KB kb, DoorDir dir) {
        double maxFlowrate = getMaxFlowrate(kb,dir);
        double nominal = d_effWidth*1.32;
        return Math.min(nominal,maxFlowrate);
    }

    /**
     * A door queues agents if it imposes a wait time or has a finite flowrate; the dir argument is
     * not consulted.
     */
    public boolean isQueueable(KB kb, DoorDir dir) {return d_waitTime!=null || getFinalFlowrate(kb).isFinite(kb);}


    public ANode getR1() {return d_r1;}
    public ANode getR2() {return d_r2;}

    /**
     * Returns the other side of the door; any node that is not r1, null included, yields r1.
     */
    public ANode getAdjNode(ANode node) {
        ANode node1 = getR1();
        return node1==node?getR2():node1;
    }


    /**
     * Seconds between releases for this agent's formation: formation size divided by the maximum
     * flowrate, so 3 agents at 1.5 per second give 2.0. A zero flowrate yields 0.0 rather than a
     * division.
     */
    private double getReleaseDT(KB kb, DoorDir dir, OccAgent agent) {
        double correspondingOccCount = agent.getFormationSize();
        double flowrate = getFinalFlowrate(kb).getMaxFlowrate(kb,this,dir);
        return flowrate==0.0 ? 0.0 : correspondingOccCount*1.0/flowrate;   
    }

    /**
     * A missing room on either side marks a door leading out of the model.
     */
    public boolean isExitDoor() {
        return d_r1==null || d_r2==null;
    }

    /**
     * Only valid for exit doors
     */
    public DoorDir getExitDir() {
        assert isExitDoor();
        assert getR1()==null || getR2()==null;
        // The exit direction points toward the missing side: with r1 null, POSITIVE, whose
        // destination is r1, leaves the model.
        return getR1()==null ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }


    public boolean isInternal() {return d_r1==d_r2;}

    public boolean isElevatorDoor() {
        boolean node1El = getR1() != null && getR1().getElevatorLevel()!=null;
        boolean node2El = getR2() != null && getR2().getElevatorLevel()!=null;
        // True only when exactly one side is an elevator level.
        return node1El != node2El;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Door Queue[");
        sb.append("name="+d_node.name);
        sb.append(", size="+size());
        sb.append("]");
        return sb.toString();
    }


    //-------------------------------------------------------------------------
    // QUEUE INFO

    public ANode getNode() {return d_node;}

    public int size() {return d_queue1.size()+d_queue2.size();}

    /**
     * POSITIVE travels from r2 to r1 and NEGATIVE from r1 to r2; src is the mirror image, and
     * getDestination and getSource repeat the same mapping.
     */
    public ANode dest(DoorDir dir) {
        switch (dir) {
        case POSITIVE: return d_r1;
        case NEGATIVE: return d_r2;
        default: assert false; return null;
        }
    }

    public ANode src(DoorDir dir) {
        switch (dir) {
        case POSITIVE: return d_r2;
        case NEGATIVE: return d_r1;
        default: assert false; return null;
        }
    }

    /**
     * Any node other than r1 maps to NEGATIVE.
     */
    public DoorDir getDir(ANode dstNode) {return dstNode == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;}

    public ANode getDestination(DoorDir dir) {
        switch (dir) {
            case POSITIVE: return d_r1;
            case NEGATIVE: return d_r2;
            default:       assert false; return null;
            }
    }
    public ANode getSource(DoorDir dir) {
        switch (dir) {
            case POSITIVE: return d_r2;
            case NEGATIVE: return d_r1;
            default:       assert false; return null;
            }
    }



    /**
     * POSITIVE always uses d_queue1 and NEGATIVE d_queue2.
     */
    private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir) {
        switch (dir) {
        case POSITIVE: return d_queue1;
        case NEGATIVE: return d_queue2;
        default: assert false; return null;
        }
    }

    public int getNumQueued(DoorDir dir) {return getQueue(dir).size();}

    public boolean isQueued(OccAgent agent, DoorDir dir) {
        EnqueuedOcc eo = d_allEnqueued.get(agent);
        return eo != null && eo.dir == dir;
    }

    public DoorDir getQueueDir(OccAgent agent) {
        EnqueuedOcc eo = d_allEnqueued.get(agent);
        return eo != null ? eo.dir : null;
    }


    public UsageHistory getUsage(DoorDir direction) {
        switch (direction) {
        case POSITIVE:
            return d_r1Usage;
        case NEGATIVE:
            return d_r2Usage;
        default:
            assert false;
            return null;
        }
    }

    /**
     * Running count of agents released in one direction; increment is synchronized, while get
     * reads without locking.
     */
    public static class UsageHistory implements Serializable {
        static final long serialVersionUID=1L;

        private int    count;


        public synchronized void increment() {
            count++;
        }

        public int get() {
            return count;
        }
    }


    /**
     * Moves the agent through the door node into the destination of dir; the counter advances only
     * when the caller reports the door as cleared.
     */
    public void passThrough(KB kb, double t, OccAgent occ, DoorDir dir, boolean doorCleared) {

        ANode doorNode = d_node;
        doorNode.passThrough(kb, occ, this, t);

        ANode destNode = dest(dir);

        occ.moveToNode(kb, this, destNode, t);

        if (doorCleared) {
            UsageHistory history = getUsage(dir);
            history.increment();
        }

    }




    /**
     * Marks every formation member as waiting, then queues the agent. The agent enters
     * d_allEnqueued only when the set accepts the entry, so an entry that compares equal is not
     * tracked, yet enterQueue is still called with the current simulation time.
     */
    public synchronized Object enter(KB kb, OccAgent occ, double t, DoorDir dir) {
        IFormationLeaderAgent formationLeader = occ.getOcc().formationLeader;
        if (formationLeader!=null) formationLeader.getFormation().forEach(a->a.getOcc().waiting=true);
        EnqueuedOcc enqueuedOcc = new EnqueuedOcc(occ,t,dir);

        if (getQueue(dir).add(enqueuedOcc)) d_allEnqueued.put(occ,enqueuedOcc);
        occ.enterQueue(this,dir,kb.getCurrentSimTime());

        return occ;
    }

    public synchronized void reEnter(KB kb, OccAgent agent, double t, DoorDir dir) {
        // The agent is registered with the door node again before it rejoins the queue.
        getNode().enter(kb,agent,this,t);
        enter(kb,agent,t,dir);
    }


    // UPDATE
    //-------------------------------------------------------------------------





    private void exitToPrev(KB kb, double t, NavigableSet<EnqueuedOcc> queue, boolean isClosedForAll, boolean forceExit) {


        // Agents are sent back to their source by exiting them in the opposite direction.
        if (queue.isEmpty()) return;

        // send back every occupant that is forced out or for whom the door is closed
        for (EnqueuedOcc eo : new ArrayList<>(queue)) {
            // The loop runs over a copy because exit removes entries from this queue.
            if (forceExit || isClosedForAll || d_node.isClosed(kb,eo.occ)) exit(kb,eo,eo.dir.opposite(),t);
        }
    }

    /**
     * Decides whether occ leaves before oppOcc, the head of the other queue. After a release the
     * direction not used last wins, so with d_prevDir POSITIVE a NEGATIVE head goes first; before
     * any release the queue order of time, priority and id decides.
     */
    private boolean isNext(EnqueuedOcc occ, EnqueuedOcc oppOcc) {
        assert occ != null || oppOcc != null;

        if (occ == null) return false;
        if (oppOcc == null) return true;
        if (d_prevDir != null) return occ.dir!=d_prevDir;
        return EnqueuedOccComparer.INSTANCE.compare(occ,oppOcc) < 0;
    }

    public synchronized void removeFromQueue(OccAgent agent) {
        if (!d_waitingForRemoval.containsKey(agent)) {
            // Only records the request, using the direction stored on the agent's door-queue pair;
            // the first request per agent is kept and the move happens in the next updateQueue.
            d_waitingForRemoval.put(agent, (DoorDir)agent.getOcc().doorQueue.v2); 
        }
        }

    /**
     * Runs one step over [now, now+dt]. Returns true when the queues are empty or nothing more can
     * leave in this step; after a release it returns whether both queues are now empty.
     */
    public boolean updateQueue(KB kb, double dt) {

        // Held agents are freed first, even when both queues are empty.
        releaseWaitingAgents(kb);


        if (d_queue1.isEmpty() && d_queue2.isEmpty()) return true;

        double t1 = kb.getCurrentSimTime();
        double t2 = t1+dt;

        // Each recorded direction sends its whole queue back to the source, after which the
        // requests are cleared.
        for (DoorDir o : d_waitingForRemoval.values()) exitToPrev(kb, t2, getQueue(o), false, true);
        d_waitingForRemoval.clear();
        
        // A physically closed door sends everyone back; otherwise only agents for whom the node
        // reports the door closed return.
        exitToPrev(kb, t2, d_queue1, d_node.isPhysicallyClosed(),false);
        exitToPrev(kb, t2, d_queue2, d_node.isPhysicallyClosed(),false);
        if (d_node.isPhysicallyClosed() || (d_queue1.isEmpty() && d_queue2.isEmpty())) {d_prevDir = null; return true;}        // note: should have already exited everybody above



        EnqueuedOcc eo1 = !d_queue1.isEmpty() ? d_queue1.first() : null;
        EnqueuedOcc eo2 = !d_queue2.isEmpty() ? d_queue2.first() : null;
        // After the swap eo1 is the head to release and eo2 the other direction's head, which may
        // be null.
        if (!isNext(eo1,eo2)) {EnqueuedOcc temp = eo1; eo1 = eo2; eo2 = temp;}


        assert eo1 != null;

        // With heads in both directions the longer interval applies, so 1.0 s and 2.0 s give 2.0
        // s.
        double flowrateDT = eo1 != null && eo2 != null ?
            Math.max(getReleaseDT(kb,eo1.dir,eo1.occ),getReleaseDT(kb,eo2.dir,eo2.occ)) : 
                getReleaseDT(kb,eo1.dir,eo1.occ);

        // formations with a free pass or already partly in the destination are released without delay
        if (eo1.occ.getOcc().formationLeader!=null && (eo1.occ.getOcc().formationLeader.isFreePassDoor(this) || eo1.occ.getOcc().formationLeader.isPartiallyInNodeFormation(dest(eo1.dir))))   
            {
            flowrateDT = 0.0;
        }

        // While d_tPrevRelease is negative infinity the release is due at once; a release later
        // than the step end waits for a later step.
        double tNextRelease = d_tPrevRelease+flowrateDT;
        if (tNextRelease > t2) return true;

        ANode o1rNext = dest(eo1.dir);
        ANode o1rPrev = src(eo1.dir);
        // Applies only when the destination is a distinct room that lacks space for the head.
        if (o1rNext != null && o1rNext != o1rPrev && !o1rNext.hasRoomFor(eo1.occ,kb)) {
            // With nobody coming the other way the whole queue of that direction is sent back.
            if (eo2==null) {
                exitToPrev(kb, t2, getQueue(eo1.dir), false, true);
                return true;
            }
            // Otherwise both heads swap at twice the interval: previous release 10.0, interval 1.0
            // and step end 12.5 give a joint release at 12.0; a time not before the step end
            // leaves both queued.
            tNextRelease = d_tPrevRelease+2*flowrateDT;
            if (tNextRelease < t2) {
                double tExit1 = exit(kb,eo1,eo1.dir,tNextRelease);
                double tExit2 = exit(kb,eo2,eo2.dir,tNextRelease);
                d_tPrevRelease = Math.max(tExit1, tExit2);
            }
            else return true;
        }
        else {
            double tExit = exit(kb,eo1,eo1.dir,tNextRelease);
            d_tPrevRelease = tExit;
        }
        // At most one release or one swap happens per call.
        return d_queue1.isEmpty() && d_queue2.isEmpty();
    }



    /**
     * Frees each held group whose release time is at or before the current simulation time within
     * 1.0e-6, passing the stored destination to exitQueue and clearing waiting flags on the agent
     * and its formation. Keys are collected first and removed after the loop so the map is not
     * changed while it is iterated; emptied maps fall back to the shared empty map.
     */
    private void releaseWaitingAgents(KB kb) {
        if (d_waitingAgents.isEmpty()) return;

        List<Pair<Double,ANode>> toRemove = null;

        for (Map.Entry<Pair<Double,ANode>,Set<OccAgent>> entry : d_waitingAgents.entrySet())   {
            if (theUtil.le(entry.getKey().v1, kb.getCurrentSimTime(), 1.0e-6)) {
                for (OccAgent occ : entry.getValue()) {
                    occ.getOcc().waiting = false;
                    occ.exitQueue(kb, this, entry.getKey().v2, kb.getCurrentSimTime());
                    if (!d_waitingAgentFormations.isEmpty()) {
                        List<OccAgent> formation = d_waitingAgentFormations.remove(occ); 
                        if (formation != null) {
                            if (d_waitingAgentFormations.isEmpty()) d_waitingAgentFormations = Collections.emptyMap();
                            formation.forEach(agent->agent.getOcc().waiting = false);
                        }
                    }
                }
                if (toRemove==null) toRemove = new ArrayList<>();
                toRemove.add(entry.getKey());
            }
        }

        if (toRemove != null) {
            toRemove.forEach(k->{
                Set<OccAgent> agents = d_waitingAgents.remove(k);
                assert agents != null;
                d_revWaitingAgents.keySet().removeAll(agents);
            });
            if (d_waitingAgents.isEmpty()) {
                d_waitingAgents    = Collections.emptyMap();
                d_revWaitingAgents = Collections.emptyMap();
            }
        }
    }



    // AUX
    //-------------------------------------------------------------------------

    public IDistributedVal getWaitTime() {return d_waitTime;}

    /**
     * Reports the remaining hold time toward this direction's destination for the agent, or else
     * for a member of its formation; when nobody is held it returns 0.0 without a wait
     * distribution, otherwise the draw the agent would get on release.
     */
    public double getWaitTime(KB kb, DoorDir dir, OccAgent agent) {
        ToDoubleFunction<OccAgent> getTime = a -> {
            Pair<Double,ANode> entry = d_revWaitingAgents.get(a);
            // This returns the time still left to wait until the scheduled release time
            // and floored at zero. NaN means the agent is not waiting toward this direction's
            // destination.
            if (entry != null && entry.v2 == dest(dir)) return Math.max(0.0,entry.v1-kb.getCurrentSimTime());
            else                                        return Double.NaN;
       };
       // check main agent
       double time = getTime.applyAsDouble(agent);
       if (!Double.isNaN(time)) return time;

       // check formation
       for (OccAgent formOcc : d_waitingAgentFormations.getOrDefault(agent,Collections.emptyList())) {
           if (formOcc==agent) continue;
           time = getTime.applyAsDouble(formOcc);
           if (!Double.isNaN(time)) return time; 
       }
        
       if (d_waitTime ==null) return 0.0;

       // get future value
       return getFutureWaitTime(agent);
    }

    private double getFutureWaitTime(OccAgent agent) {
        // A new Random seeded with the agent's rseed starts every call for that agent from the
        // same random sequence, keeping getWaitTime's estimate in line with the wait registered in
        // exit; the value is read in seconds.
        Random r = new Random(agent.getOcc().rseed);
        return ((UnitDouble)d_waitTime.getValue(r)).get(SI.SECOND);
    }

    /**
     * Removes the agent's formation from queue tracking, then releases or holds it. desiredDir is
     * the queued direction and forcedDir where the agent goes, the opposite meaning back to the
     * source; the returned time is never earlier than the agent's arrival.
     */
    private double exit(KB kb, EnqueuedOcc eo, DoorDir forcedDir, double tNextRelease) {
        NavigableSet<EnqueuedOcc> queue = getQueue(eo.dir);
        DoorDir desiredDir = eo.dir;
        OccAgent o = eo.occ;

        // ----------------------------
        // *** ADJUST QUEUE TRACKING
        // ----------------------------

        // --- Remove all formation bookkeeping from agents and queues

        IFormationLeaderAgent formationLeader = o.getOcc().formationLeader;
        List<OccAgent> updateOccs;
        if (formationLeader != null) {updateOccs = formationLeader.getFormation();}
        else                         {updateOccs = Collections.singletonList(o);}
        for (OccAgent agent : updateOccs) {
            EnqueuedOcc aeo = d_allEnqueued.remove(agent);
            // Members not tracked in d_allEnqueued are skipped.
            if (aeo == null) continue;
            queue.remove(aeo);
        }

        // --- Notify the source and destination nodes of the pending move
        ANode prevRoom = src(desiredDir);
        ANode destRoom = dest(forcedDir);
        // An exit out of the model, with a null destination, sends no room notifications; members
        // already in a room are not told to leave or enter it again.
        if (destRoom != null) {
            assert prevRoom != null;
            updateOccs.forEach(agent -> {
                if (agent.getOcc().curNode != prevRoom) prevRoom.willExit(agent);
                if (agent.getOcc().curNode != destRoom) destRoom.willEnter(agent);
            }
            );
        }




        // --- Update usage history, track prevDir
        if (desiredDir==forcedDir) {
            // Each formation member counts once, so a formation of three adds 3.
            updateOccs.forEach(agent -> getUsage(desiredDir).increment()); 
            d_prevDir = desiredDir;
        }                   // note: a forced exit back to the previous node doesn't count as usage for this direction

        // ----------------------------
        // *** HANDLE RELEASE INFO
        // ----------------------------

        double tExit = Math.max(eo.t, tNextRelease);
        // The leader is held unless it is already in the destination; its key is the current
        // simulation time plus a fresh draw, not tExit, and agents with identical keys share one
        // set.
        if (d_waitTime != null && o.getOcc().curNode != destRoom) {
            // handle/register wait time
            if (d_waitingAgents.isEmpty()) {
                d_waitingAgents          = new LinkedHashMap<>();
                d_revWaitingAgents       = new IdentityHashMap<>();
            }
            double wait = getFutureWaitTime(o);
            Pair<Double,ANode> releaseEntry = new Pair(kb.getCurrentSimTime()+wait,destRoom);
            Set<OccAgent> waiting = d_waitingAgents.computeIfAbsent(releaseEntry, k->new LinkedHashSet<>());
            waiting.add(o);
            d_revWaitingAgents.put(o,releaseEntry);
            // Single agents need no formation entry.
            if (updateOccs.size() > 1) {
                if (d_waitingAgentFormations.isEmpty()) d_waitingAgentFormations = new LinkedHashMap<>();
                d_waitingAgentFormations.put(o,updateOccs);
            }
        }
        else {
            // execute release
            updateOccs.forEach(agent -> agent.getOcc().waiting = false);
            // Only the leader is passed to exitQueue; the other members just have their waiting
            // flag cleared.
            o.exitQueue(kb, this, destRoom, tExit);
        }
        return tExit;
    }

    /**
     * True while the agent is queued, held for release, or part of a held formation.
     */
    public boolean contains(OccAgent agent) {

        if (d_allEnqueued.containsKey(agent)) return true;

        if (d_revWaitingAgents.containsKey(agent)) return true;

        for (List<OccAgent> occs : d_waitingAgentFormations.values())
            if (occs.contains(agent)) return true;

        return false;
    }




    //-------------------------------------------------------------------------
    // HELPERS





    private static class EnqueuedOcc implements Serializable {

        static final long serialVersionUID = 1L;

        public final OccAgent occ;
        /**
         * Arrival time at the queue: the first ordering key and the lower bound for the release
         * time.
         */
        public final double   t;
        public final DoorDir  dir;
        public final double   priority;

        public EnqueuedOcc(OccAgent occ, double t, DoorDir dir) {
            this.occ  = occ;
            this.t    = t;
            this.dir  = dir;
            this.priority = occ.getOcc().priority;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal only for the same agent instance with the same time, direction and priority
            // snapshot.
            return obj == this || obj instanceof EnqueuedOcc &&
                    ((EnqueuedOcc)obj).occ==occ &&
                    ((EnqueuedOcc)obj).t  ==t   &&
                    ((EnqueuedOcc)obj).dir==dir &&
                    ((EnqueuedOcc)obj).priority == priority;
        }
    }


    private static class EnqueuedOccComparer implements Serializable, Comparator<EnqueuedOcc>  {

        static final long serialVersionUID = 1L;

        /**
         * One shared comparator orders both queues.
         */
        public static final EnqueuedOccComparer INSTANCE = new EnqueuedOccComparer();

        @Override
        public int compare(EnqueuedOcc o1, EnqueuedOcc o2) {
            // Orders by arrival time, then by OccPriority.compareStrict, then by agent id with the
            // lower id first; two distinct entries for one agent are not expected.
            if (o1 == o2) return 0;
            assert o1.occ != o2.occ;
            if (o1.t != o2.t) return Double.compare(o1.t, o2.t);
            int compare = OccPriority.compareStrict(o1.priority,o2.priority);       // comparing on snapshot of priorities to keep order fixed for equality test
            if (compare != 0) return compare;
            return o1.occ.getOcc().id-o2.occ.getOcc().id;                                 
        }

    }


}
