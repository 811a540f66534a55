/*
 * Drives one occupant agent through the goals of the behavior on top of its behavior stack. Each
 * update lets the current goal instance act, replaces steering when the goal asks, and on reaching
 * a goal either starts the next goal or pops finished behaviors, finishing the agent once the
 * stack is empty. The inner AttractorState then decides whether a nearby attractor interrupts the
 * current goal: visible attractors pass an awareness test, get a scheduled reaction time, and are
 * rolled against their probability of influence. A chosen attractor pushes its own behavior and is
 * recorded in a CurrAttractor chain, so the interrupted goal can be resumed when the stack shrinks
 * back. init must run once before update, doorCrossed or getSteering, because a null steering
 * behavior marks the core as uninitialized.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

public class DefaultAiCore extends AGoalAiCore
{
   private static final long serialVersionUID = 1L;

   /**
    * Null until init; while null, getCurrentGoalInstance falls back to AiUtil's default goal.
    */
   private IGoalInstance d_goalInst;
   /**
    * Null means uninitialized. Whenever it is replaced, done is first called on the old behavior.
    */
   private ISteeringBehavior d_steer = null;
   /**
    * Recomputed in initGoalInst and updateState. It is also saved as the fallback prevSeekArea
    * when an attractor interrupts a goal.
    */
   private ISeekArea d_currSeekArea;
   private AttractorState d_attrState = new AttractorState();
   private OccTarget d_currOccTarget = null;
   /**
    * Set in preMove and applied at the start of the next update, where it clears the occupant's
    * look-at fields.
    */
   private boolean d_lookAtInvalid = false;
   /**
    * Cached by updateState. It starts true, so getHasMoreToDo reports work before the first state
    * update.
    */
   private boolean d_moreToDo = true;

   public DefaultAiCore() {}

   private boolean isInitialized()
   {
      return d_steer != null;
   }

   @Override
   public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent)
   {
      return d_currSeekArea;
   }

   @Override
   public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent)
   {
      return d_attrState.getAttractorInUse(kb, agent);
   }

   @Override
   public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent)
   {
      return Optional.ofNullable(d_currOccTarget);
   }

   @Override
   public IGoalInstance getCurrentGoalInstance(OccAgent agent)
   {
      return d_goalInst != null ? d_goalInst : inferno.sim.ai.AiUtil.getDefaultCurrGoal(agent);
   }

   @Override
   public ISteeringBehavior getSteering(OccAgent agent)
   {
      assert isInitialized();

      return d_steer;
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent agent)
   {
      return getCurrentGoalInstance(agent).getProgress(kb, agent);
   }

   @Override
   public void doorCrossed(double t, OccAgent agent, DoorQueue door)
   {
      assert isInitialized();

      // The goal instance is told about the crossing before the steering behavior is.
      getCurrentGoalInstance(agent).doorCrossed(agent, door);
      d_steer.doorCrossed(t, agent, door);
   }

   @Override
   public void init(KB kb, OccAgent agent)
   {
      assert !isInitialized();

      // Begins at the goal index the agent already holds, not as an interruption.
      initGoal(kb, agent, agent.getGoalIx(), false);
   }

   private void initGoal(KB kb, OccAgent agent, int goalIx, boolean interrupted)
   {
      // Precondition: the behavior stack is non-empty and goalIx is a valid index into the top
      // behavior's goals; otherwise peek yields null or get throws.
      List<IGoal> goalSequence = agent.getOcc().behaviorStack.peek().behavior.goals;
      IGoal currentGoal = goalSequence.get(goalIx);

      IGoalInstance ginst = currentGoal.begin(kb, agent);

      initGoalInst(kb, agent, ginst, interrupted);
   }

   private void initGoalInst(KB kb, OccAgent agent, IGoalInstance ginst, boolean interrupted)
   {
      d_goalInst = ginst;
      // Passes a null goal instance here; updateState, called below, recomputes the seek area with
      // the new goal.
      d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, null);

      // The outgoing steering is told whether it was interrupted before the new goal's steering
      // replaces it.
      if (d_steer != null)
         d_steer.done(kb, agent, interrupted);
      d_steer = ginst.generateSteeringBehavior(kb, agent);

      updateState(kb, agent);
   }

   @Override
   public boolean getHasMoreToDo(KB kb, OccAgent agent)
   {
      return d_moreToDo;
   }

   @Override
   protected void updateState(KB kb, OccAgent agent)
   {
      super.updateState(kb, agent);

      // The seek area and the more-to-do flag are refreshed together, so both reflect the same
      // goal instance.
      d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, getCurrentGoalInstance(agent));
      d_moreToDo = testMoreToDo(kb, agent);
   }

   /**
    * Checks run cheapest first. For example, a behavior with 3 goals at goalIndex 1 returns true
    * at once because 1 < 2. Only on the last goal do skippability and pending attractors decide.
    */
   private boolean testMoreToDo(KB kb, OccAgent agent)
   {
      Occupant occ = agent.getOcc();

      if (occ.behaviorStack.isEmpty())
         return false; // Should already be cleaned up

      BehaviorSim.BehaviorInProgress curr = occ.behaviorStack.peek();
      // If we're not on the last goal, consider it "more to do"
      if (curr.goalIndex < curr.behavior.goals.size()-1)
         return true;

      IGoalInstance ginst = getCurrentGoalInstance(agent);
      if (!ginst.isSkippable(kb, agent))
         return true;

      // Reached only on the last goal of a skippable goal instance; true if any scheduled
      // attractor is marked important.
      return d_attrState.testMoreToDo(kb, agent);
   }

   private void startNextGoal(KB kb, OccAgent agent, boolean interrupted)
   {
      int currentGoalIx = agent.getGoalIx();

      // Adds one to the agent's index. The attractor path pushes a behavior with goal index -1
      // just before calling this.
      startGoal(kb, agent, currentGoalIx+1, interrupted);
   }

   private void startGoal(KB kb, OccAgent agent, int goalIx, boolean interrupted)
   {
      // Read before initGoal replaces d_goalInst. It is true only when a previous goal exists and
      // was not immediate.
      boolean resetElevState = d_goalInst != null ? !d_goalInst.wasImmediate() : false;

      initGoal(kb, agent, goalIx, interrupted);
      // The goal is begun with its explicit index before the agent stores that index.
      agent.setGoalIx(goalIx, resetElevState);
   }

   @Override
   public void update(Engine e, KB kb, OccAgent agent)
   {
      assert isInitialized();

      // Captured before the goal updates, so updateAttractor can tell whether the seeking state
      // changed during this tick.
      boolean wasSeeking = isSeeking(kb, agent);

      Occupant occ = agent.getOcc();

      if (d_lookAtInvalid) {
         occ.lookAtSupplier = null;
         occ.lookAtSource = null;
      }

      Deque<BehaviorSim.BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;

      IGoalInstance currGoal = getCurrentGoalInstance(agent);
      // A non-null result is a seek area the goal has left. It is recorded, and the state is
      // refreshed so the cached seek area follows.
      ISeekArea oldArea = currGoal.update(kb, agent);
      if (oldArea != null) {
         recordSeekArea(kb, agent, oldArea);
         updateState(kb, agent);
      }

      if (currGoal.needsNewSteeringBehavior(kb, agent))
      {
         if (d_steer != null)
            d_steer.done(kb, agent, false);
         d_steer = currGoal.generateSteeringBehavior(kb, agent);
      }

      if (currGoal.isReached(kb, agent))
      {
         // end may hand back the area that was reached; it is recorded the same way as areas left
         // during update.
         ISeekArea areaReached = currGoal.end(kb, agent);
         if (areaReached != null)
            recordSeekArea(kb, agent, areaReached);
         // Lets the attractor state purge memories, but only when no attractor is active.
         d_attrState.goalReached(kb, agent);

         boolean initNewGoal = true;

         List<IGoal> goalSequence = behaviorStack.peek().behavior.goals;
         // The finished goal was the last one in its behavior. For example, with 3 goals and
         // goalIx 2, 3 >= 3, so the behavior is popped.
         if (agent.getGoalIx()+1 >= goalSequence.size()) {
            behaviorStack.pop();

            // A terminal goal empties the whole stack, which leads to agent.finish below.
            if (currGoal.isAlwaysTerminal())
               behaviorStack.clear();

            // Pops further behaviors whose goals are also exhausted, but never below the stack
            // size recorded when the current attractor was pushed. With no attractor that floor is
            // Integer.MIN_VALUE, so it never stops the loop.
            while (!behaviorStack.isEmpty() &&
                  behaviorStack.size() > d_attrState.getMinBehaviorStackSize() &&
                  agent.getGoalIx()+1 >= behaviorStack.peek().behavior.size()) {
               behaviorStack.pop();
            }

            // Nothing left to run: the agent finishes and no new goal is started.
            if (behaviorStack.isEmpty()) {
               agent.finish(kb);
               initNewGoal = false;
            }

            // behaviorStackReduced returns false when it has already resumed or restarted an
            // interrupted goal itself, which suppresses startNextGoal.
            initNewGoal &= d_attrState.behaviorStackReduced(kb, agent);
         }

         if (initNewGoal)
            startNextGoal(kb, agent, false);
      }

      // State is refreshed after any goal change, and the goal is re-read because the old instance
      // may have ended.
      updateState(kb, agent);
      currGoal = getCurrentGoalInstance(agent);
      // May interrupt the current goal and push an attractor behavior.
      d_attrState.updateAttractor(kb, agent, currGoal, wasSeeking);
      d_currOccTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, currGoal);
      agent.updateStats(kb, e.getCurrentDt());
   }

   @Override
   public void preMove(KB kb, OccAgent agent, double dt)
   {
      Occupant occ = agent.getOcc();

      // True only when a look-at supplier exists and no longer targets its source. The clearing
      // waits until update.
      d_lookAtInvalid = occ.lookAtSupplier != null &&
            !occ.lookAtSupplier.isTarget(kb, agent, occ.lookAtSource);

      getCurrentGoalInstance(agent).preMove(kb, agent, dt);
   }

   @Override
   public void processLost(KB kb, OccAgent agent)
   {
      getCurrentGoalInstance(agent).processLost(kb, agent);
   }

   /**
    * One node per nested attractor interruption; parent is the attractor that was active when this
    * one was chosen. stackSize is the behavior stack size before the attractor's behavior was
    * pushed. interruptedGoal and goalResumePacket are kept so that goal can resume later, and
    * prevSeekArea is recorded on return.
    */
   private static class CurrAttractor implements Serializable
   {
      private static final long serialVersionUID = 1L;

      public final CurrAttractor parent;
      public final AttractorSim attractor;
      public final int stackSize;
      public final IGoalInstance interruptedGoal;
      public final Object goalResumePacket;
      public final ISeekArea prevSeekArea;

      public CurrAttractor(CurrAttractor parent, AttractorSim attractor, int stackSize,
            IGoalInstance interruptedGoal, Object goalResumePacket, ISeekArea prevSeekArea)
      {
         this.parent = parent;
         this.attractor = attractor;
         this.stackSize = stackSize;
         this.interruptedGoal = interruptedGoal;
         this.goalResumePacket = goalResumePacket;
         this.prevSeekArea = prevSeekArea;
      }
   }

   /**
    * Per attractor: count rises each time it goes from unseen to seen, time accumulates kb dt
    * while it stays seen, and aware records whether it was seen on the last update.
    */
   private static class AttractorDetection implements Serializable
   {
      private static final long serialVersionUID = 1L;

      int count = 0;
      double time = 0.0;
      boolean aware = false;

   }

   private class AttractorState implements Serializable
   {
      private static final long serialVersionUID = 1L;

      /**
       * Attractors already chosen. Entries are only ever added, so a chosen attractor stays
       * excluded from later searches.
       */
      private final Set<AttractorSim> d_closedAttractors = new IdentityHashSet<>();
      /**
       * Reaction time to the attractors due at that time, ordered so pickAttractor polls the
       * earliest first. d_futureAttractorInfo is the reverse index, and both must be updated
       * together.
       */
      private final NavigableMap<Double, List<AttractorSim>> d_futureAttractor =
            new TreeMap<>();
      private final Map<AttractorSim, AttrScheduleInfo> d_futureAttractorInfo =
            new IdentityHashMap<>();
      /**
       * Probability of influence last rolled for each attractor, kept separately for seeking and
       * idle. A remembered attractor is filtered out of searches until its probability changes.
       */
      private final Map<AttractorSim, Double> d_attractorMemSeek =
            new LinkedIdentityHashMap<>();
      private final Map<AttractorSim, Double> d_attractorMemIdle =
            new LinkedIdentityHashMap<>();
      private final Map<AttractorSim, AttractorDetection> d_detection =
            new LinkedIdentityHashMap<>();
      private CurrAttractor d_currAttractor = null;

      public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent)
      {
         return d_currAttractor != null ? Optional.ofNullable(d_currAttractor.attractor)
               : Optional.empty();
      }

      public void goalReached(KB kb, OccAgent agent)
      {
         if (d_currAttractor == null)
            clearOldAttractors(kb, agent, true);
      }

      public void clearOldAttractors(KB kb, OccAgent agent, boolean clearGlobal)
      {
         Occupant occ = agent.getOcc();

         // Drops an entry when its attractor is inactive or its probability now differs. For
         // example, a stored 0.4 against a current 0.6 is removed, so the attractor can be found
         // and rolled again.
         BiConsumer<Map<AttractorSim, Double>, Boolean> clearChanged = (memory, idle) ->
         memory.entrySet().removeIf(entry -> {
            // We need to re-add the attractor if probability changed due to altered inclinations
            AttractorSim attr = entry.getKey();

            if (!kb.isAttractorActive(attr))
               return true;

            double prevInfluence = entry.getValue();
            double newInfluence = attr.getProbabilityOfInfluence(occ, idle);

            return prevInfluence != newInfluence;
         });

         clearChanged.accept(d_attractorMemIdle, true);
         clearChanged.accept(d_attractorMemSeek, false);

         // If we lose sight of an attractor that was specified force reconsider after become unaware
         // it should always be reconsidered. Since it doesn't get added to visible list in future
         // this would lead to it always being culled and it would never be considered again unless
         // explicitly put where visible
         Predicate<AttractorSim> canReconsider = attr ->
               attr.forceConsiderationIfOccBecomesUnaware && !attr.isVisible(kb, occ);

         // Removal through the iterator avoids a concurrent-modification error while the seek map
         // is edited for the same attractor.
         Iterator<AttractorSim> it = d_attractorMemIdle.keySet().iterator();
         while (it.hasNext()) {
            AttractorSim attr = it.next();
            // If we're aware and in idle memory and canReconsider is true
            if (canReconsider.test(attr)) {
               // FIXME: For now we'll remove from both but we could merge values instead
               it.remove();
               d_attractorMemSeek.remove(attr);
            }
         }

         d_attractorMemSeek.keySet().removeIf(canReconsider);

         // Awareness counts are dropped for attractors the knowledge base no longer reports as
         // active.
         d_detection.keySet().removeIf(attr -> !kb.isAttractorActive(attr));

         // Global attractors are forgotten only when goalReached asks for it.
         if (clearGlobal) {
            d_attractorMemSeek.keySet().removeAll(kb.getGlobalAttractors());
            d_attractorMemIdle.keySet().removeAll(kb.getGlobalAttractors());
         }
      }

      public void updateAttractor(KB kb, OccAgent agent, IGoalInstance currGoal,
            boolean wasSeeking)
      {
         clearOldAttractors(kb, agent, false);

         // Can reconsider if current attractor is not persistent and a goal can be interrupted
         if ((d_currAttractor == null || d_currAttractor.attractor.rank < Integer.MAX_VALUE) &&
               currGoal.canInterrupt(kb, agent)) {
            Occupant occ = agent.getOcc();
            boolean seeking = isSeeking(kb, agent);
            // On a switch between seeking and idle, remembered probabilities are carried into the
            // new mode's memory.
            if (seeking != wasSeeking)
               updateAttractorStateChange(kb, agent, seeking);

            Set<AttractorSim> closedAttrs = seeking ? d_attractorMemSeek.keySet()
                  : d_attractorMemIdle.keySet();

            // If we have a current attractor only allow higher ranked attractors to consider
            Predicate<AttractorSim> allowHigherRankAttrs = d_currAttractor != null ?
                  (attr -> attr.rank > d_currAttractor.attractor.rank)
                  : Predicates.alwaysTrue();

            // Searches exclude chosen attractors, attractors already scheduled, and attractors
            // remembered for the current mode.
            Set<AttractorSim> visibleAttractors = kb.findPotentialAttractors(
                  occ, !seeking, Predicates.and(allowHigherRankAttrs,
                        Filters.reject(d_closedAttractors),
                        Filters.reject(d_futureAttractorInfo.keySet()),
                        Filters.reject(closedAttrs)));

            // Only attractors that pass the awareness thresholds get reaction times.
            Collection<AttractorSim> attractors = updateDetection(kb, agent, visibleAttractors);
            if (!attractors.isEmpty())
               scheduleAttractorReactionTimes(kb, agent, attractors, seeking);

            AttractorSim attr = pickAttractor(kb, agent, seeking);
            if (attr != null) {
               d_closedAttractors.add(attr);
               // The template entry is removed too, because it only existed to gate this
               // attractor's instances.
               d_detection.remove(attr); // No longer necessary to remember it at this point
               d_detection.remove(attr.rootAttractor);

               // interrupt returns the seek area being left (v1) and an optional resume packet
               // (v2).
               Pair<ISeekArea, Serializable> interrupted = currGoal.interrupt(kb, agent);
               if (interrupted.v1 != null)
                  recordSeekArea(kb, agent, interrupted.v1);

               Deque<BehaviorSim.BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;

               // If we were making an attractor use packet as data for resuming then combine
               // into a container and make the attractor the top of the stack
               d_currAttractor = new CurrAttractor(d_currAttractor, attr,
                     behaviorStack.size(), currGoal, interrupted.v2,
                     interrupted.v1 != null ? interrupted.v1 : d_currSeekArea);

               // Goal index -1 lets startNextGoal begin at the behavior's first goal.
               behaviorStack.push(new BehaviorSim.BehaviorInProgress(attr.behavior, -1));

               startNextGoal(kb, agent, true);
            }
         }
      }


      /**
       * Accumulates per-attractor awareness and returns the visible attractors that meet their
       * thresholds. For example, with minAwarenessCount 2, minAwarenessTime 1.0 and dt 0.25: the
       * first sighting gives count 1 and time 0; four more visible ticks raise time to 1.0; after
       * it leaves view and returns, count becomes 2 and it passes.
       */
      private Collection<AttractorSim> updateDetection(KB kb, OccAgent agent,
            Set<AttractorSim> attractors)
      {
         // If an attractor can be seen and requires zero seconds of awareness
         // then it is always certain to pass the awareness test
         Predicate<AttractorSim> isImmediateAwareness = attr ->
            attr.minAwarenessCount == 1 && attr.minAwarenessTime == 0.0;

         // Templates of visible instances are tracked separately for awareness
         Set<AttractorSim> visibleTemplates = attractors.stream()
               .filter(AttractorSim::isInstance)
               .filter(isImmediateAwareness.negate())
               .map(attr -> attr.rootAttractor)
               .collect(Collectors.toCollection(LinkedIdentityHashSet::new));

         // Anything not seen this tick loses awareness, so its next sighting counts as a new one.
         // Templates are judged by whether any of their instances was seen.
         for (Map.Entry<AttractorSim, AttractorDetection> entry : d_detection.entrySet())
         {
            if (entry.getKey().isTemplate()) {
               if (!visibleTemplates.contains(entry.getKey()))
                  entry.getValue().aware = false;
            } else {
               if (!attractors.contains(entry.getKey()))
                  entry.getValue().aware = false;
            }
         }

         for (AttractorSim attr : attractors)
         {
            if (isImmediateAwareness.test(attr))
               continue;

            AttractorDetection det = d_detection.computeIfAbsent(attr, a -> new AttractorDetection());
            if (!det.aware) {
               det.count++;
               det.aware = true;

               // Sighting an instance also raises its template's count, so distinct instances add
               // up toward the template threshold.
               if (attr.isInstance()) {
                  assert attr.rootAttractor != attr;
                  d_detection.computeIfAbsent(attr.rootAttractor, a -> new AttractorDetection()).count++;
               }
            } else {
               det.time += kb.getDt();
            }
         }

         // Separately we want to see if we have met template requirements
         for (AttractorSim attr : visibleTemplates)
         {
            if (isImmediateAwareness.test(attr))
               continue;

            AttractorDetection det = d_detection.computeIfAbsent(attr, a -> new AttractorDetection());
            if (!det.aware)
               det.aware = true;
            else det.time += kb.getDt();
         }

         Predicate<AttractorSim> testAttr = attr -> {
            AttractorDetection det = d_detection.get(attr);

            // Compares time with a 1e-6 tolerance, so floating-point sums of dt still reach the
            // threshold.
            return det.count >= attr.minAwarenessCount &&
                  theUtil.ge(det.time, attr.minAwarenessTime, 1e-6);
         };

         // Now, if any conditions were met, allow for consideration
         return theUtil.filter(attractors,
               attr -> isImmediateAwareness.test(attr) || testAttr.test(attr) ||
               (attr.isInstance() && testAttr.test(attr.rootAttractor)));
      }

      /**
       * Copies each remembered probability from the old mode into the new mode only when the new
       * mode's probability is not higher. For example, an idle memory of 0.5 with a seeking
       * probability of 0.3 is stored as 0.3. A higher probability stays unremembered, so the
       * attractor can be rolled again.
       */
      private void updateAttractorStateChange(KB kb, OccAgent agent, boolean seeking)
      {
         Occupant occ = agent.getOcc();

         final BiConsumer<Map<AttractorSim, Double>, Map<AttractorSim, Double>>
         applyMemToOther = (before, after) -> {
            for (Map.Entry<AttractorSim, Double> entry : before.entrySet()) {
               double currSusc = entry.getKey().getProbabilityOfInfluence(occ, !seeking);
               if (currSusc <= entry.getValue())
                  after.put(entry.getKey(), currSusc);
            }
         };

         if (seeking) {
            applyMemToOther.accept(d_attractorMemIdle, d_attractorMemSeek);
         } else {
            applyMemToOther.accept(d_attractorMemSeek, d_attractorMemIdle);
         }
      }

      private void scheduleAttractorReactionTimes(KB kb, OccAgent agent,
            Collection<AttractorSim> attractors, boolean seeking)
      {
         Occupant occ = agent.getOcc();

         // Random numbers seeded by occupant and time, so reaction times are reproducible for the
         // same run.
         final Random r = kb.getTimeBasedRandom(occ, 217151353641L);

         final TriConsumer<AttractorSim, Double, Boolean>
         scheduleAttr = (attr, reactTime, important) -> {
            // An already scheduled attractor is moved only to an earlier time; its old slot is
            // removed, and the list is removed once empty.
            AttrScheduleInfo futureInfo = d_futureAttractorInfo.get(attr);
            if (futureInfo != null) {
               // Only reschedule if reaction time is before current expected reaction time
               if (futureInfo.tConsider <= reactTime)
                  return;

               List<AttractorSim> attrs = d_futureAttractor.get(futureInfo.tConsider);
               attrs.remove(attr);
               if (attrs.isEmpty())
                  d_futureAttractor.remove(futureInfo.tConsider);
            }

            d_futureAttractor.computeIfAbsent(reactTime,
                  t -> new ArrayList<>(2)).add(attr);
            d_futureAttractorInfo.put(attr, new AttrScheduleInfo(
                  kb.getCurrentSimTime(), reactTime, important));
         };

         final CachedValue<Double> maxIdleDelay = new CachedValue<>();
         Supplier<Double> calcMaxIdleDelay = () -> {
            IGoalInstance ginst = getCurrentGoalInstance(agent);
            IGoalInstance.IdleInfo ii = ginst.getIdleInfo(kb, agent);

            // A missing or infinite idle end falls back to the default idle time. For example, now
            // 10 and a default of 30 give a delay of 30.
            double endTime = ii != null ? ii.idleEndTime : Double.POSITIVE_INFINITY;
            if (Double.isInfinite(endTime))
               endTime = kb.getCurrentSimTime()+kb.getParams().attr_default_idle_time;

            return endTime - kb.getCurrentSimTime();
         };

         // Schedule reaction times
         for (AttractorSim attr : attractors)
         {
            double reactTime = attr.reactTime.getEventTime(kb, r);

            final boolean important;
            // Without a reaction time, a seeking occupant reacts at once and the attractor counts
            // as important. An idle occupant reacts at a random point within its remaining idle
            // time and the attractor is not important; with no idle time left it is skipped.
            if (Double.isNaN(reactTime)) {
               if (seeking) {
                  important = true;
                  reactTime = 0.0;
               } else {
                  important = false;
                  double idleDelay = maxIdleDelay.unsafeGet(calcMaxIdleDelay);
                  if (idleDelay == 0.0)
                     continue;

                  // For example, now 10, delay 30 and a random draw of 0.5 give 25.
                  reactTime = kb.getCurrentSimTime() +
                        r.nextDouble() * idleDelay;
               }
            } else {
               important = true;
               // A reaction time already in the past is not scheduled.
               if (reactTime < kb.getCurrentSimTime()) {
                  reactTime = Double.POSITIVE_INFINITY;
                  continue;
               }
            }

            scheduleAttr.accept(attr, reactTime, important);
         }
      }

      /**
       * Polls every schedule slot that is due within 1e-6, rolls each attractor against its
       * probability of influence, and returns one of the highest-ranked successes, or null.
       */
      private AttractorSim pickAttractor(KB kb, OccAgent agent, boolean seeking)
      {
         if (d_futureAttractor.isEmpty())
            return null;

         Occupant occ = agent.getOcc();
         Random rand = kb.getTimeBasedRandom(occ, 7913634181690L);

         // NOTE: If it's possible to have more than one attractor in a greater than maximum rank
         // this will not always store the _first_ suscept value added to memory, as a high rank
         // attractor may be calculated after a lower ranked attractor and overwrite the value.

         List<AttractorSim> chosenAttrs = new ArrayList<>();
         Map<AttractorSim, Double> attrMem = seeking ? d_attractorMemSeek :
               d_attractorMemIdle;

         while (!d_futureAttractor.isEmpty() &&
               theUtil.ge(kb.getCurrentSimTime(), d_futureAttractor.firstKey(), 1e-6))
         {
            List<AttractorSim> result = d_futureAttractor.pollFirstEntry().getValue();

            for (AttractorSim attr : result)
            {
               AttrScheduleInfo futureInfo = d_futureAttractorInfo.remove(attr);
               assert futureInfo != null;

               double timeScheduled = futureInfo.tScheduled;

               // An attractor scheduled on an earlier tick must still be visible, unless it forces
               // consideration.
               if (timeScheduled != kb.getCurrentSimTime() &&
                     !attr.forceConsiderationIfOccBecomesUnaware && !attr.isVisible(kb, occ))
                  continue;

               // Pick any attractors that meet threshold and rank criteria
               double influence = attr.getProbabilityOfInfluence(occ, !seeking);
               // The rolled probability is remembered whether or not the roll succeeds, which
               // keeps the attractor out of searches until that probability changes.
               attrMem.put(attr, influence);
               boolean useAttractor = (d_currAttractor == null ||
                     d_currAttractor.attractor.rank < attr.rank) && rand.nextDouble() < influence;
               if (useAttractor)
                  chosenAttrs.add(attr);
            }
         }

         if (chosenAttrs.isEmpty()) {
            return null; // No attr chosen
         } else if (chosenAttrs.size() == 1) {
            return chosenAttrs.get(0);
         } else {
            // Sort attractors from highest rank to lowest
            Collections.sort(chosenAttrs, (a1, a2) -> -Integer.compare(a1.rank, a2.rank));

            // Find the first index that doesn't match the highest rank
            int highestRank = chosenAttrs.get(0).rank;
            int end = 1;
            while (end < chosenAttrs.size() && chosenAttrs.get(end).rank == highestRank)
               ++end;

            // Now choose a chosen attr from already chosen attrs of the highest rank
            return chosenAttrs.get(rand.nextInt(end));
         }
      }

      public int getMinBehaviorStackSize()
      {
         // Integer.MIN_VALUE gives the popping loop in update no lower bound when no attractor is
         // active.
         return d_currAttractor == null ? Integer.MIN_VALUE : d_currAttractor.stackSize;
      }

      /**
       * Acts only when the stack is back to the size recorded for the current attractor. It
       * unwinds any parents that do not require completion, popping their behaviors as well, then
       * resumes or restarts the goal they interrupted and pops the attractor chain by one.
       * Returning false tells update not to start a next goal.
       */
      public boolean behaviorStackReduced(KB kb, OccAgent agent)
      {
         CurrAttractor currAttractor = d_currAttractor;
         Deque<BehaviorSim.BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;

         if (currAttractor != null && behaviorStack.size() == currAttractor.stackSize) {
            while (currAttractor.parent != null &&
                  !currAttractor.parent.attractor.requiresCompletion) {
               currAttractor = currAttractor.parent;
               while (behaviorStack.size() > currAttractor.stackSize)
                  behaviorStack.pop();
            }

            Consumer<CurrAttractor> recordPrevSeekArea = attr -> {
               if (attr.prevSeekArea != null)
                  recordSeekArea(kb, agent, attr.prevSeekArea);
            };

            // Resumption needs a packet and a successful resume. Otherwise the goal at the agent's
            // current index starts again from scratch.
            if (currAttractor.goalResumePacket != null && currAttractor.interruptedGoal.resume(
                  kb, agent, currAttractor.goalResumePacket)) {
               recordPrevSeekArea.accept(currAttractor);
               initGoalInst(kb, agent, currAttractor.interruptedGoal, false);
            } else {
               recordPrevSeekArea.accept(currAttractor);
               startGoal(kb, agent, agent.getGoalIx(), false);
            }
            d_currAttractor = currAttractor.parent;
            return false;
         } else {
            return true;
         }
      }

      public boolean testMoreToDo(KB kb, OccAgent occ)
      {
         // Only attractors that are still scheduled and marked important count as remaining work.
         return d_futureAttractorInfo.values().stream().anyMatch(info -> info.important);
      }

   }

   /**
    * tScheduled is the sim time the entry was made, used to tell entries from earlier ticks apart.
    * tConsider is its key in d_futureAttractor, and important feeds testMoreToDo.
    */
   private static class AttrScheduleInfo implements Serializable
   {
      private static final long serialVersionUID = 1L;

      public final double tScheduled, tConsider;
      public final boolean important;

      public AttrScheduleInfo(double tScheduled, double tConsider, boolean important)
      {
         this.tScheduled = tScheduled;
         this.tConsider = tConsider;
         this.important = important;
      }

   }

}
