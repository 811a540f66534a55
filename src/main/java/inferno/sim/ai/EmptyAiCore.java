/*
 * An AI core that keeps the agent standing still and ends it on the first update. It begins
 * nothing in init, has no goal, seek area, attractor or target, and always reports PROGRESSING.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;
import java.util.Optional;

public class EmptyAiCore implements IAiCore, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public ISteeringBehavior getSteering(OccAgent agent) {
    // A fresh StandStill is built on each call, so no steering state carries from one call to the
    // next.
    return new StandStill();
  }

  @Override
  public boolean getHasMoreToDo(KB kb, OccAgent agent) {
    // Always true. This core ends the agent through finish in update, not through this flag.
    return true;
  }

  @Override
  public void init(KB kb, OccAgent agent) {
  }

  @Override
  public void preMove(KB kb, OccAgent agent, double dt) {
  }

  @Override
  public void update(Engine e, KB kb, OccAgent agent) {
    // Called on every update, so the agent is finished the first time the core is updated. Stats
    // are not updated here, unlike the other cores.
    agent.finish(kb);
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
  }

  @Override
  public IProgressNote getProgress(KB kb, OccAgent agent) {
    return IProgressNote.PROGRESSING;
  }

  @Override
  public boolean isSeeking(KB kb, OccAgent agent) {
    return false;
  }
  
  @Override
  public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
    return Optional.empty();
  }
  
  @Override
  public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
    return Optional.empty();
  }
}
