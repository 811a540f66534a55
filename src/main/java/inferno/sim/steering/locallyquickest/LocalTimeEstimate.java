/*
 * Estimates how long an agent will take to reach a door and get through it: travel time from
 * distance and speed, and cross time made of waiting for a closed door or for elevator cycles plus
 * time spent in the door's queue. The abstract base sets the contract, and QueueSizes implements
 * it from the queue positions and flowrates held in the knowledge base's path estimates.
 * QueueSizes lowers the usable flowrate when occupants flow the other way through the door. It
 * also keeps a memory, per door and direction, of the last flowrate and queue position it used.
 * getCrossTime works out closed time first and adds queue time only when the agent's current room
 * is adjacent to the door, while updateEstimates periodically drops memory for doors whose queues
 * have emptied.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.DoorQueueEstimate.OccDist;
import inferno.sim.path.DoorQueueEstimate.OccQueue;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.DoubleSupplier;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public abstract class LocalTimeEstimate implements Serializable
{
    private static final long serialVersionUID = -7639555888009837113L;

    public abstract double getTravelTime(KB kb, OccAgent agent, double localDist);
    /**
     * In QueueSizes an infinite tCurrQueueChosen means the agent has not committed to this door's
     * queue, and getTransportDepartTimeRem is passed through to the door's next-open-time query.
     */
    public abstract double getCrossTime(
            KB kb,
            OccAgent agent,
            ANode localDoor,
            DoorDir dir,
            double localDist,
            double maxTime,
            double tCurrQueueChosen,
            double tFlowrateMemory,
            DoubleSupplier getTransportDepartTimeRem);
    public abstract double getEmptyTime(KB kb, ANode localDoor, DoorDir dir);
    
    public abstract void clearMemory(ANode localDoor, DoorDir dir);
    public abstract void clearAllMemory();
    
    public abstract void updateEstimates(KB kb, Collection<? extends ILocalTarget> allTargets);
    
    public static class QueueSizes extends LocalTimeEstimate
    {
        private static final long serialVersionUID = 2393774088912982239L;
        
        /**
         * Keyed by door and direction, each value holds the last flowrate used and the queue
         * position or size seen then. The flowrate is null for entries written for the opposite
         * direction, where only the queue size is recorded.
         */
        private Map<Pair<ANode, DoorDir>, Pair<Double, Integer>> d_flowrateMem = new HashMap<>();
        private static final double CACHE_UPDATE_INTERVAL = 5.0;
        /**
         * Advances only when updateEstimates actually clears something, so a clear is followed by
         * at least CACHE_UPDATE_INTERVAL of simulated time before the next one.
         */
        private double d_flowrateMemLastUpdate = 0.0;
        
        
        @Override public void clearAllMemory()
        {
            // Replaces the map rather than emptying it.
            d_flowrateMem = new HashMap<>(); 
        }
        
        @Override public void clearMemory(ANode localDoor, DoorDir dir)
        {
            d_flowrateMem.remove(new Pair<>(localDoor, dir));
        }

        @Override public double getTravelTime(KB kb, OccAgent agent, double localDist)
        {
            // Reactive steering uses the occupant's maximum velocity with no adjustment for
            // crowding.
            if(kb.getParams().reactive_steering)
            {
                return localDist / agent.getOcc().maxVel;
            }
            
            Occupant occ = agent.getOcc();
            ANode thisRoom = occ.curNode;
            // Occupants per unit area of the room the occupant is in: 10 occupants in an area of
            // 20 gives 0.5, which getMaxVel uses to derive a crowd-limited speed.
            double roomDensity = thisRoom.getCorrespondingNumOccupants() / thisRoom.getArea();
            double localVel = OccAgent.getMaxVel(kb, occ, roomDensity, null);
            
            return localDist / localVel;
        }

        @Override public double getEmptyTime(KB kb, ANode localDoor, DoorDir dir)
        {
            // Everyone currently queued counts as ahead, and with no agent, no closed time and an
            // infinite tCurrQueueChosen the queue is evaluated as by an uncommitted observer.
            int waitFor = kb.getPathEstimates().getQueue(localDoor).getQueue(dir).size();
            return getQueueTime(kb, null, localDoor, dir, 0, waitFor, Double.POSITIVE_INFINITY);
        }

        @Override public double getCrossTime(KB kb, OccAgent agent, ANode localDoor, DoorDir dir,
                double localDist, double maxTime, double tCurrQueueChosen, double tFlowrateMemory,
                DoubleSupplier getTransportDepartTimeRem)
        {
            // A negative position encodes where the agent would be inserted, so -3 becomes
            // position 2 on the next line.
            int waitFor = kb.getPathEstimates().getQueue(localDoor).getQueue(dir).getQueuePosition(agent, localDist);
            if(waitFor < 0) { waitFor = -waitFor-1; } // use theoretical position
            double closedTime = getClosedTime(kb, localDoor, dir, agent, localDist, waitFor, getTransportDepartTimeRem); 
            // An infinite closed time, for a formation that can never fit the elevator, is
            // returned as is with no queue time added.
            if(Double.isInfinite(closedTime))
                return closedTime;
            // Agents whose room is not next to the door get only the closed time.
            if(!agent.getOcc().curNode.isAdjacent(localDoor))
                return closedTime;
            return getQueueTime(kb, agent, localDoor, dir, closedTime, waitFor, tCurrQueueChosen);
        }

        private double getQueueTime(KB kb, OccAgent agent, ANode localDoor, DoorDir dir, double closedTime,
                                    int waitFor, double tCurrQueueChosen)
        {
            if(kb.getParams().reactive_steering)
            {
                return getLocalPathTimeSteering(kb, agent, localDoor, dir, closedTime, waitFor, tCurrQueueChosen);
            }
            else
            {
                return getLocalPathTimeSFPE(kb, localDoor, dir, closedTime, waitFor);
            }
        }
        
        /**
         * The result is closedTime plus the count ahead, plus the agent itself when includeSelf is
         * set, divided by a flowrate. Agents at or behind the start of the queue use a flowrate
         * clamped between the evaluated bounds, and agents ahead of any queue use the maximum or
         * the remembered flowrate. The flowrate and position used are then stored for
         * updateEstimates.
         */
        public double getLocalPathTimeSteering(KB kb, OccAgent agent, ANode localDoor, DoorDir dir, 
                                               double closedTime, int waitFor, double tCurrQueueChosen)
        {
            double tInQueue = 0.0;
            DoorQueueEstimate dq = kb.getPathEstimates().getQueue(localDoor);
            OccQueue queue = dq.getQueue(dir);

            boolean inQueue = !Double.isInfinite(tCurrQueueChosen);
            // -1 means no queue has formed in this direction.
            int queueBegin = queue.getQueueBegin();
            boolean waiting = agent != null && OccQueue.isQueuing(kb, agent, localDoor);
            if(inQueue && waiting)
            {
                // A committed agent that is actually queuing is treated as part of the queue even
                // if the estimate places its start later.
                if(queueBegin == -1 || waitFor < queueBegin)
                {
                    queueBegin = waitFor;
                }
            }
            FlowrateEval eval = evalFlowrate(kb, localDoor, dir, agent, inQueue, queueBegin, waitFor);
            double flowrate = 0.0;
            if(queueBegin != -1 && waitFor >= queueBegin)
            {
                // With the door usable now, the observed optimistic flowrate is clamped to the
                // bounds; if the door must first open, the maximum is assumed.
                flowrate = (closedTime == 0.0) ? getFlowratePotential(kb, localDoor, queue, 
                                                                      eval.minFlowrate, eval.maxFlowrate)
                                               : eval.maxFlowrate;
                int numQueued = waitFor;
                if(eval.includeSelf) { ++numQueued; }
                // For example, 4 ahead plus self at 1.25 per second gives 4 seconds, and a zero
                // flowrate makes the wait infinite.
                tInQueue = (flowrate == 0.0) ? Double.POSITIVE_INFINITY : (numQueued / flowrate);
            }
            else // agent can/should just traverse
            {
                if(eval.maxFlowrate == 0.0)
                    tInQueue = Double.POSITIVE_INFINITY;
                else
                {
                    flowrate = eval.maxFlowrate;
                    // An uncommitted agent reuses the flowrate last stored for this door and
                    // direction in place of the evaluated maximum; entries with a null flowrate
                    // leave the maximum in place.
                    if(!inQueue)
                    {
                        Pair<Double, Integer> mem = d_flowrateMem.get(new Pair<>(localDoor, dir));
                        if(mem != null && mem.v1 != null)
                            flowrate = mem.v1;
                    }
                    int numQueued = waitFor;
                    if(eval.includeSelf) { ++numQueued; }
                    tInQueue = (flowrate == 0.0) ? Double.POSITIVE_INFINITY : (numQueued / flowrate);
                }
            }
            // Memory is written only for a real agent and only while the door is open to it.
            if(agent != null && 
                !localDoor.isClosed(kb, agent)) // note: result can't change while waiting; no point updating
            {
                d_flowrateMem.put(new Pair<>(localDoor, dir), new Pair<>(flowrate, waitFor));
                
                OccQueue oppositeQueue = dq.getQueue(dir.opposite());
                if(oppositeQueue.size() > 0)
                {
                    // The opposite direction gets its queue size with a null flowrate, so
                    // updateEstimates can see that queue clear without the size being read as a
                    // flowrate.
                    d_flowrateMem.put(new Pair<>(localDoor, dir.opposite()), new Pair<>(null, oppositeQueue.size()));
                }
            }
                        
            return closedTime + tInQueue;
        }
        
        
        /**
         * Returns the time until the door next opens plus elevator round trips when waiting for
         * transport, the time until it next opens when it is closed, and 0 otherwise. The
         * subtraction is clamped at 0 so an opening time already passed never gives a negative
         * delay.
         */
        private static double getClosedTime(KB kb, ANode localDoor, DoorDir dir, OccAgent agent, double localDist,
                int waitFor, DoubleSupplier getTransportDepartTimeRem)
        {
            int transportBatch = getTransportBatch(kb, localDoor, dir, agent, localDist, waitFor);

            if(transportBatch > 0) // waiting for transport
            {
                if(transportBatch == Integer.MAX_VALUE) // will never move (elevator too small)
                {
                    return Double.POSITIVE_INFINITY;
                }
                
                double ret = Math.max(0, localDoor.getNextOpenTime(kb, agent, getTransportDepartTimeRem) 
                                         - kb.getCurrentSimTime());
                return ret + getWaitOnTransportTime(kb, agent, localDoor, dir, transportBatch);
            }
            else if(localDoor.isClosed(kb, agent)) // if door is closed, account for waiting for door to open
            {
                return Math.max(0, localDoor.getNextOpenTime(kb, agent, getTransportDepartTimeRem) 
                        - kb.getCurrentSimTime());
            }
            else
            {
                return 0;
            }
        }
        

        /**
         * Counts how many transports need to go before the agent can be pickup up by an elevator
         * @param localDoor agent's target door
         * @param waitFor agent's queue position
         * @return -1 if not waiting for transport, 0 if this agent CAN get on next elevator cycle, 
         * N+1 if waiting for N transports to leave and the (N+1)-th transport to arrive
         */
        private static int getTransportBatch(KB kb, ANode localDoor, DoorDir dir, OccAgent agent,
                                             double localDist, int waitFor)
        {
            DoorQueue dq = localDoor.doorQueue;
            if(!dq.isElevatorDoor()) // not an elevator queue
                return -1;
            ANode adjNode = dq.getDestination(dir);
            if(adjNode == null) // should never happen
            {
                return -1;
            }
            else if(adjNode.getElevatorLevel() == null) // not an elevator
                return -1;
        
            ANode elevatorNode = adjNode;
            // An elevator with no occupant limit can take the agent on the next cycle.
            if(!elevatorNode.hasOccLimit())
                return 0;
            if(elevatorNode.getEnteringAgents().contains(agent))
                return 0;
            
            int nominalLoad = elevatorNode.getElevatorLevel().getElevator().getNominalLoad();
            int formationSize = agent.getFormationCorrespondingOccCount();
            if(formationSize > nominalLoad)
                return Integer.MAX_VALUE; // infinitely long queue; patiently wait for this route to be pruned
            
            // When the door is physically closed, the elevator is counted as empty.
            int occsAlreadyIn = (localDoor.isPhysicallyClosed()) ? // check if this door is open or closed
                                0 : elevatorNode.getCorrespondingNumOccupants();
            //include agents in the elevator forming a joint queue with the agent waiting at localDoor
            //agents in the queue after agent are irrelevant.
            OccQueue queue = kb.getPathEstimates().getQueue(localDoor).getQueue(dir);
            int batch = 0; // agent doesn't add to batch count since it's waiting
            int toFill = nominalLoad - occsAlreadyIn;
            // Packs the formations ahead into elevator loads. For example, a nominal load of 10
            // with 3 already inside leaves 7; sizes 4 then 5 give 7-4=3, and then 5 does not fit,
            // so batch becomes 1 and the new load has 5 free. An agent formation of 2 then fits,
            // so the result is 1.
            for(int m = 0; m < waitFor; ++m)
            {
                OccDist od = queue.get(m);
                int corrCount = od.occ.getFormationCorrespondingOccCount();
                if(corrCount > nominalLoad) { continue; } // never gonna fit; ignore
                // agent forming joint queue with the elevator
                if(corrCount <= toFill)
                    toFill -= corrCount;
                else // doesn't fit; new elevator needed
                {
                    ++batch;
                    toFill = nominalLoad - corrCount; // occupant boards the new elevator
                }
            }
            // In the worst case, agent waits last. 
            // If size > elevator loading limit, agent will have to wait even longer for next elevator.
            if(formationSize <= toFill)
                return batch;
            else
                return batch+1;
        }
        
        /**
         * Each batch costs one round trip: travel to the level from getMaxTravelTimeTarget,
         * discharge, and travel back. For example, 20 + 5 + 20 = 45 seconds, times a batch of 2,
         * gives 90.
         */
        private static double getWaitOnTransportTime(KB kb, OccAgent agent, ANode localDoor, 
                                                     DoorDir dir, int transportBatch)
        {
            ANode elevatorNode = localDoor.doorQueue.getDestination(dir); 
            if(elevatorNode.getElevatorLevel() == null) // should never happen because getTransportBatch checks it
            {
                return 0;
            }
            
            Elevator elevator = elevatorNode.getElevatorLevel().getElevator();
            ElevatorLevel source = elevatorNode.getElevatorLevel();
            ElevatorLevel target = elevator.getMaxTravelTimeTarget(source);
            assert target != null;
            
            double roundTripCost = 
                        source.getTravelTimeTot(target) +
                        elevator.getDischargeTimeEstimate(kb) +
                        target.getTravelTimeTot(source);
            
            return roundTripCost * transportBatch;
        }

        /**
         * Returns early when the memory is empty, when the last clear was within
         * CACHE_UPDATE_INTERVAL, or when any door target lacks a recorded queue in both
         * directions. Otherwise it clears both directions of every door where a queue was recorded
         * but is now empty.
         */
        @Override
        public void updateEstimates(KB kb, Collection<? extends ILocalTarget> allTargets)
        {
            if(d_flowrateMem.isEmpty())
            {
                return;
            }
            if(kb.getCurrentSimTime() <= d_flowrateMemLastUpdate + CACHE_UPDATE_INTERVAL)
            {
                return;
            }
            // check that all targets have memory (i.e. don't clear cache early if a new target has been added)
            int nTargetsWithQueues = 0;
            // Only door targets are counted, so the comparison below is against the number of door
            // targets.
            Collection<LocalDoorTarget> doorTargets = theUtil.filter(allTargets, LocalDoorTarget.class);
            BiPredicate<ANode, DoorDir> hasQueue = (door, dir) -> {
                Pair<Double, Integer> mem = d_flowrateMem.get(new Pair<>(door, dir));
                return mem != null && mem.v2 > 0;  
            };
            for(LocalDoorTarget doorTarget : doorTargets)
            {
                if(hasQueue.test(doorTarget.door, DoorDir.POSITIVE) || 
                   hasQueue.test(doorTarget.door, DoorDir.NEGATIVE)) 
                    { ++nTargetsWithQueues; }
            }
            // Memory is kept until every door target has queue memory. Non-door targets have no
            // queue memory, so they are not counted.
            if(nTargetsWithQueues < doorTargets.size())
            {
                return;
            }
            
            // True when memory recorded a non-empty queue in that direction and the current queue
            // there is empty; a null memory gives false.
            TriPredicate<DoorQueueEstimate, DoorDir, Pair<Double, Integer>> didQueueClear = (dqueue, dir, mem) -> {
                if(mem != null && mem.v2 > 0)
                {
                    OccQueue queue = dqueue.getQueue(dir);
                    return queue.size() == 0;
                }
                return false;
            };
            List<Pair<ANode, DoorDir>> toClear = new ArrayList<>();
            Estimate estimates = kb.getPathEstimates();
            for(Map.Entry<Pair<ANode, DoorDir>, Pair<Double, Integer>> entry : d_flowrateMem.entrySet())
            {
                Pair<ANode, DoorDir> key = entry.getKey();
                DoorQueueEstimate dqueue = estimates.getQueue(key.v1);
                // The opposite direction's memory may be absent, which counts as not cleared.
                if(didQueueClear.test(dqueue, key.v2, entry.getValue()) ||
                    didQueueClear.test(dqueue, key.v2.opposite(), d_flowrateMem.get(new Pair<>(key.v1, key.v2.opposite())))) 
                { 
                    toClear.add(key);
                }
            }
            // Keys are collected first and removed afterwards because removing from the HashMap
            // while iterating its entry set would throw ConcurrentModificationException.
            for(Pair<ANode, DoorDir> key : toClear)
            {
                clearMemory(key.v1, key.v2);
                clearMemory(key.v1, key.v2.opposite());
            }
            if(!toClear.isEmpty())
            {
                d_flowrateMemLastUpdate = kb.getCurrentSimTime();
            }
        }
        
        private interface TriPredicate<K1, K2, K3>
        {
            boolean test(K1 k1, K2 k2, K3 k3);
        }
        
        /**
         * Bounds for the flowrate and whether the agent counts itself among those queued.
         */
        private static class FlowrateEval
        {
            public final double minFlowrate;
            public final double maxFlowrate;
            public final boolean includeSelf;
            
            public FlowrateEval(double minFlowrate, double maxFlowrate, boolean includeSelf)
            {
                this.minFlowrate = minFlowrate;
                this.maxFlowrate = maxFlowrate;
                this.includeSelf = includeSelf; 
            }
        }
        
        /**
         * Clamps the queue's optimistic flowrate into [minFlowrate, maxFlowrate], then treats
         * anything under 1% of nominal as zero. That can happen only when the minimum factor has
         * been cut to 0.001 for counterflow and the actual rate is low, which makes the wait
         * infinite.
         */
        private static double getFlowratePotential(KB kb, ANode door, OccQueue queue,
                                                    double minFlowrate, double maxFlowrate)
        {
            double flowrate = queue.getFlowrate().getOptimistic();
            
            if(flowrate > maxFlowrate) 
                flowrate = maxFlowrate;
            else if(flowrate < minFlowrate)
                flowrate = minFlowrate;
            
            if(flowrate < 0.01 * queue.getFlowrate().getNominal())
                flowrate = 0;
            return flowrate;
        }
        
        /**
         * Starts with the nominal flowrate as the maximum. Significant counterflow at the door's
         * front stops flow, while lesser counterflow lowers the maximum by the opposite flowrate.
         * The minimum is the larger of the actual rate and the factor times nominal, and the
         * maximum is never left below the minimum. For example, nominal 1.3, opposite 0.5, actual
         * 0.4 and factor 0.1 give max 0.8 and min 0.4.
         */
        private static FlowrateEval evalFlowrate(KB kb, ANode door, DoorDir dir, OccAgent agent, 
                                         boolean inQueue, int queueBegin, int waitFor)
        {
            DoorQueueEstimate dqueue = kb.getPathEstimates().getQueue(door);
            OccQueue queue = dqueue.getQueue(dir);
            double nominal = queue.getFlowrate().getNominal();
            double maxFlowrate = nominal;
            double actual = queue.getFlowrate().getActual();
            // When actual exceeds nominal, both bounds become the actual rate and the agent does
            // not count itself.
            if(actual > maxFlowrate) // everything's broken
            {
                return new FlowrateEval(actual, actual, false);
            }
            
            double minFlowrateFactor = kb.getParams().min_flowrate_factor;
            boolean includeSelf = true;
            
            final OccQueue oppQueue = dqueue.getQueue(dir.opposite());
            int oppQueueFront = oppQueue.getQueueBegin();
            double oppFlowrate = oppQueue.getFlowrate().getActual();
            
            OccAgent cfAgent = agent;
            // Without an agent, counterflow is judged for the first queued occupant, or else for
            // the head of the list.
            if(cfAgent == null)
            {
                if(queueBegin >= 0)
                {
                    cfAgent = queue.get(queueBegin).occ;
                }
                else if(queue.size() > 0)
                {
                    cfAgent = queue.get(0).occ;
                }
            }
            if(cfAgent != null)
            {
                if(isSignificantCounterflow(kb, cfAgent, oppQueue, oppFlowrate, oppQueueFront, 0.001))
                {
                    maxFlowrate = 0;
                    minFlowrateFactor = 0.001;
                    includeSelf = true;
                }
                else
                {
                    maxFlowrate = nominal - oppFlowrate;
                    // The second test looks at the first occupant in the opposite list, not where
                    // its queue begins, and uses a higher threshold.
                    oppQueueFront = (oppQueue.size() > 0) ? 0 : -1;
                    if(isSignificantCounterflow(kb, cfAgent, oppQueue, oppFlowrate, oppQueueFront, minFlowrateFactor*nominal))
                    {
                        includeSelf = true;
                        minFlowrateFactor = 0.001;
                    }
                }
            }
            
            double minFlowrate = Math.max(actual, minFlowrateFactor*nominal);
            if(maxFlowrate < minFlowrate)
                maxFlowrate = minFlowrate;
            return new FlowrateEval(minFlowrate, maxFlowrate, includeSelf && agent != null);
            
        }

        private static boolean isSignificantCounterflow(KB kb, OccAgent agent, final OccQueue oppQueue,
                                                 double oppFlowrate, int oppQueueFront,
                                                 double minSigFlowrate)
        {
            // Counterflow is significant when the front of the opposite queue is close to the door,
            // flowing, not outranked by the agent, and able to pass the door.
            double closeDist = 2.5;
            // An oppQueueFront of -1 short-circuits the test, so get is never called with -1.
            return 
                oppQueueFront != -1 && oppQueue.get(oppQueueFront).dist <= closeDist
                && oppFlowrate >= minSigFlowrate
                && OccPriority.compareLevels(
                        agent.getPriority(kb), 
                        oppQueue.get(oppQueueFront).occ.getPriority(kb)) >= 0
                && !oppQueue.door.isClosed(kb, oppQueue.get(oppQueueFront).occ);
        }
        
        
        
        /**
         * Queue time from the number of occupants ahead and the door's nominal flowrate.
         */
        public double getLocalPathTimeSFPE(KB kb, ANode localDoor, DoorDir dir, double closedTime, int waitFor)
        {
            // Counts only those ahead, not the agent itself: 6 ahead at a nominal 1.5 per second
            // gives 4 seconds.
            double timeInQueue = 0.0;
            
            double flowRate = localDoor.doorQueue.getNominalFlowrate(kb, dir);
            timeInQueue = waitFor / flowRate;
            return closedTime + timeInQueue;
        }
        
    }
}
