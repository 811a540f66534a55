/*
 * Holds an agent on a goal that waits forever. init begins WaitForeverGoal, replaces any earlier
 * steering with one generated from that goal instance, and computes the seek area once. preMove
 * checks whether the occupant's look-at supplier still accepts its source. update then clears an
 * invalid look-at, recomputes the occupant target from the goal and updates stats. Door crossings
 * and progress are delegated to the goal instance.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public class LostAiCore implements IGoalAiCore, Serializable {

  private static final long serialVersionUID = 1L;
  private IGoalInstance d_goalInstance;
  private ISteeringBehavior d_steer;
  private ISeekArea d_seekArea;
  private OccTarget d_occTarget;
  /**
   * Written in preMove and read in the next update, so the check runs before the move and the
   * clearing after it. It stays false until the first preMove.
   */
  private boolean d_lookAtInvalid = false;

  @Override
  public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
    return d_goalInstance;
  }
  
  @Override
  public Collection<ISeekArea> getSeekHistory() {
    return Collections.emptyList();
  }


  @Override
  public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
    return d_seekArea;
  }

  @Override
  public boolean getHasMoreToDo(KB kb, OccAgent agent) {
    return true;
  }
  
  @Override
  public void init(KB kb, OccAgent agent) {
    d_goalInstance = WaitForeverGoal.INSTANCE.begin(kb, agent);
    
    // If init runs again, the earlier steering is closed with done(..., false) before it is
    // replaced.
    if (d_steer != null) {
      d_steer.done(kb, agent, false);
    }
    d_steer = d_goalInstance.generateSteeringBehavior(kb, agent);
    
    // Computed only here; update does not refresh the seek area.
    d_seekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, d_goalInstance);
  }
  

  @Override
  public ISteeringBehavior getSteering(OccAgent agent) {
    return d_steer;
  }
  
  @Override
  public boolean isSeeking(KB kb, OccAgent agent) {
    return false;
  }

  @Override
  public void preMove(KB kb, OccAgent agent, double dt) {
    Occupant occ = agent.getOcc();
    
    // Only a non-null supplier that no longer reports the source as a target marks it invalid. A
    // null supplier leaves the flag false.
    d_lookAtInvalid = occ.lookAtSupplier != null && !occ.lookAtSupplier.isTarget(kb, agent, occ.lookAtSource);
  }
  

  
  /*
   * @see inferno.sim.ai.IAiCore#update(Engine, KB, OccAgent)
   */
  @Override
  public void update(Engine e, KB kb, OccAgent agent) {
    
    // Recomputed on each update, so getOccTargetInUse returns empty until the first update.
    d_occTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, d_goalInstance);
    
    /* Clear the look-at target found invalid during preMove */
    Occupant occ = agent.getOcc();
    if (d_lookAtInvalid) {
      // Both supplier and source are cleared together, so the look-at is never left half set.
      occ.lookAtSupplier = null;
      occ.lookAtSource = null;
    }
    
    agent.updateStats(kb, e.getCurrentDt());
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
    // Only the goal instance hears of the crossing; the steering is not told.
    d_goalInstance.doorCrossed(agent, door);
  }
  
  @Override
  public IProgressNote getProgress(KB kb, OccAgent agent) {
    return d_goalInstance.getProgress(kb, agent);
  }

  @Override
  public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
    return Optional.empty();
  }
  
  
  @Override
  public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
    return Optional.ofNullable(d_occTarget);
  }
}
