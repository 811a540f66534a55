/*
 * Drives an occupant who needs help and cannot act alone. It stands still until an AssistedBy
 * relation names a helper, then follows a point offset from that helper. While helped, it ends the
 * current goal when it is reached and either finishes the agent or begins the next goal in
 * behavior.goals. Reaching the goal, or coming close to an open exit on an exit goal, removes both
 * sides of the help relation and queues an engine op that swaps in a core from AiUtil.newCore. The
 * finally block refreshes the seek area, the occupant target and stats after every update.
 */
package inferno.sim.ai;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.SplitEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.StandStill;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A core intended for people that are being assisted and cannot follow an execution.
 *
 */
public class ReqAssistedByAiCore extends AGoalAiCore {

  private static final long serialVersionUID = 1L;

  private final ISteeringBehavior d_wait = new StandStill();
  /**
   * Null until update first sees a helper, and reset to null when the AssistedBy relation
   * disappears.
   */
  private ISteeringBehavior d_follow = null;
  private IGoalInstance d_goalInst;
  private ISeekArea d_currSeekArea;
  private OccTarget d_occTarget;
  private boolean d_seeking = false;
  

/*
 * @see inferno.sim.ai.AGoalAiCore#getHasMoreToDo(inferno.sim.KB,
 * inferno.sim.OccAgent)
 */
  @Override
  public boolean getHasMoreToDo(KB kb, OccAgent agent) {
    return true;
  }
  


  @Override
  public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
    // Falls back to AiUtil's default goal when no goal has been begun yet, so callers never
    // receive null from here on that account.
    return d_goalInst != null ? d_goalInst : AiUtil.getDefaultCurrGoal(agent);
  }
  


  @Override
  public boolean isSeeking(KB kb, OccAgent agent) {
    return d_seeking;
  }
 



/*
 * @see inferno.sim.ai.AGoalAiCore#getProgress(inferno.sim.KB,
 * inferno.sim.OccAgent)
 */
  @Override
  public IProgressNote getProgress(KB kb, OccAgent agent) {
    return getCurrentGoalInstance(agent).getProgress(kb, agent);
  }
  


/*
 * @see inferno.sim.ai.AGoalAiCore#getSteering(inferno.sim.OccAgent)
 */
  @Override
  public ISteeringBehavior getSteering(OccAgent agent) {
    // With no follow steering built yet, the agent waits. Once it exists, it is used only while
    // the relation still names a helper.
    if (d_follow == null) {
      return d_wait;
    }
    IRelation.AssistedBy rel = agent.getRelation(IRelation.AssistedBy.class);
    OccAgent assistedBy = rel != null ? rel.agentHelping : null;
    if (assistedBy != null) {
      return d_follow;
    } else {
      return d_wait;
    }
  }
  

  @Override
  public void init(KB kb, OccAgent agent) {
    initGoal(kb, agent, agent.getGoalIx());
  }
  
  /**
   * goalIx must be a valid index into behavior.goals, or get throws. updateState runs afterwards
   * so the seek area matches the new goal instance.
   */
  private void initGoal(KB kb, OccAgent agent, int goalIx) {
    List<IGoal> goalSequence = agent.getOcc().behavior.goals;
    IGoal currentGoal = goalSequence.get(goalIx);
    IGoalInstance goalInstance = currentGoal.begin(kb, agent);
    d_goalInst = goalInstance;
    
    updateState(kb, agent);
  }
  
  /*
   * @see inferno.sim.ai.AGoalAiCore#getCurrentSeekArea(inferno.sim.KB,
   * inferno.sim.OccAgent)
   */
  @Override
  public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
    return d_currSeekArea;
  }
  
  @Override
  protected void updateState(KB kb, OccAgent agent) {
    super.updateState(kb, agent);
    d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, getCurrentGoalInstance(agent));
  }

  @Override
  public void update(Engine e, KB kb, OccAgent agent) {
    
    Occupant occ = agent.getOcc();
    
    // Reset to the injured poses on every update. The release steps below may overwrite them with
    // upright tags in the same call.
    occ.animTagsIdling = CommonAnimTags.INJURED_SIT.tags;
    occ.animTagsMoving = CommonAnimTags.INJURED.tags;
    
    
    try {
      IRelation.AssistedBy rel = agent.getRelation(IRelation.AssistedBy.class);
      OccAgent assistedBy = rel != null ? rel.agentHelping : null;
      
      // Built once. A change of helper while d_follow exists does not rebuild it, because the
      // existing steering is kept.
      if (d_follow == null && assistedBy != null) {
        assert d_follow == null;
        // The target keeps both bodies apart plus 0.05. For example, radii 0.25 and 0.3 give an
        // offset of 0.6.
        double offset = assistedBy.getOccupantRadius() + agent.getOccupantRadius() + .05;
        
        ITpSource ptSrc = new ITpSource.OffsetTpSource(assistedBy, kb.getMesh(), agent, offset);
        IPathPlanner planner = new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new PointTarget(ptSrc));
        d_follow = new MoveToGoal(kb, agent, planner);
      } else if (d_follow != null && rel == null){
        d_follow.done(kb, agent, false);
        d_follow = null;
      }


      // Without a helper, no goal checks happen, but the finally block still updates state and
      // stats.
      if (assistedBy == null) {
        return;
      }
      
      boolean setCoreToDefault = false;
      boolean removeRelations = false;
  
      List<IGoal> goalSequence = agent.getOcc().behavior.goals;
      int currentGoalIx = agent.getGoalIx();
      IGoal currentGoal = goalSequence.get(currentGoalIx);
      IGoalInstance goalInstance = getCurrentGoalInstance(agent);
      
      if (goalInstance.isReached(kb, agent)) {
        removeRelations = true;
        setCoreToDefault = true;
        
        goalInstance.end(kb, agent);
        
        // For example, with 3 goals, reaching index 2 finishes the agent. Reaching index 0 begins
        // goal 1 and sets the index to 1.
        if (currentGoalIx + 1 >= goalSequence.size()) {
          agent.finish(kb);
        } else {
          // Read before initGoal replaces d_goalInst, so it reflects the goal that was just ended.
          boolean resetElevState = d_goalInst != null ? !d_goalInst.wasImmediate() : false;
          initGoal(kb, agent, currentGoalIx + 1);
          agent.setGoalIx(currentGoalIx + 1, resetElevState);
        }
      } else if (isExitCloseEnough(kb, currentGoal, agent)) {
        removeRelations = true;
        setCoreToDefault = true;
      }
  
  
      if (removeRelations && rel != null) {
        e.pushOp(new EngineOp.RemoveRelation(agent, rel));
        // The helper's matching Assisting relation is removed too, so neither side keeps a
        // one-sided link.
        IRelation relHelper = rel.agentHelping.getRelation(IRelation.Assisting.class);
        if (relHelper != null) {
          e.pushOp(new EngineOp.RemoveRelation(rel.agentHelping, relHelper));
          occ.animTagsIdling = occ.animTagsMoving = CommonAnimTags.DEFAULT_UPRIGHT.tags;
        }
      }
  
      if (setCoreToDefault) {
        occ.animTagsIdling = occ.animTagsMoving = CommonAnimTags.DEFAULT_UPRIGHT.tags;
        // Queued, not applied now. The rest of this call, including the finally block, still runs
        // on this core.
        e.pushOp(new EngineOp.SetAi(AiUtil::newCore, Collections.singletonList(agent)));
      }
    } finally {
      // Runs on every path, including the early return and any exception from the steps above.
      updateState(kb, agent);
      d_occTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, getCurrentGoalInstance(agent));
      agent.updateStats(kb, e.getCurrentDt());
    }
  }



  /**
   * True if the current goal is an exit goal and an open exit is within 2 m of the agent.
   */
  public static boolean isExitCloseEnough(KB kb, IGoal currentGoal, OccAgent agent) {
    if (currentGoal instanceof ExitGoal) {
      // Edges are shortened by the agent's geometry radius before the distance test.
      SplitEdge[] sedges = kb.getMesh().getShortenedEdges(agent.getGeometryRadius());

      List<ANode> exits = ((ExitGoal) currentGoal).getExits(kb);
      for (ANode exit : exits) {
        if (exit.isClosed(kb, agent)) {
          continue;
        }
        PathGen.IEdgeGoal egoal = PathGen.newDoorGoal(exit);
        // Strict test: an exit at a minimum distance of exactly 2 does not count. Closed exits
        // were skipped above.
        if (egoal.getMinDistance(sedges, agent.getPos()) < 2) {
          return true;
        }
      }
    }
    return false;
  }



/*
 * @see inferno.sim.ai.AGoalAiCore#doorCrossed(double, inferno.sim.OccAgent,
 * inferno.sim.DoorQueue)
 */
  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
    getCurrentGoalInstance(agent).doorCrossed(agent, door);
    // The goal instance and both steerings are told, so whichever steering is active later has
    // seen every crossing.
    d_wait.doorCrossed(t, agent, door);
    
    if (d_follow != null) {
      d_follow.doorCrossed(t, agent, door);
    }
  }



/*
 * @see inferno.sim.ai.AGoalAiCore#preMove(inferno.sim.KB,
 * inferno.sim.OccAgent, double)
 */
  @Override
  public void preMove(KB kb, OccAgent agent, double dt) {
  }



  /*
   * @see inferno.sim.ai.AGoalAiCore#getAttractorInUse()
   */
  @Override
  public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
    return Optional.empty();
  }


  @Override
  public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
    return Optional.ofNullable(d_occTarget);
  }
}
