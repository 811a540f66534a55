/*
 * Keeps a severely injured occupant in place for the rest of the run. A single StandStill, built
 * in the constructor, serves as the steering for every call. Each update applies the lying and
 * injured animation tags and updates stats. The agent is never finished here, it always has more
 * to do and always reports PROGRESSING. init and preMove do nothing, and no attractor or target is
 * ever in use.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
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

/**
* Injured dead-in-place path
*
*/
public class SevereInjuryAiCore implements IAiCore, Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Reused for the core's lifetime, so door crossings reach the same steering that getSteering
   * returns.
   */
  private ISteeringBehavior d_steer;
  
  public SevereInjuryAiCore() {
    d_steer = new StandStill();
  }
  
  @Override
  public boolean getHasMoreToDo(KB kb, OccAgent agent) {
    return true;
  }

  @Override
  public void init(KB kb, OccAgent agent) {
  }

  @Override
  public ISteeringBehavior getSteering(OccAgent agent) {
    return d_steer;
  }
  
  @Override
  public boolean isSeeking(KB kb, OccAgent agent) {
    return false;
  }
  /*
   * @see inferno.sim.ai.IAiCore#preMove(inferno.sim.KB, inferno.sim.OccAgent,
   * double)
   */
  @Override
  public void preMove(KB kb, OccAgent agent, double dt) {
  }
  
  /*
   * @see inferno.sim.ai.IAiCore#update(inferno.sim.Engine, inferno.sim.KB,
   * inferno.sim.OccAgent)
   */
  @Override
  public void update(Engine e, KB kb, OccAgent agent) {
    // Reapplied on every update, so any tags set elsewhere between updates are replaced.
    agent.getOcc().animTagsIdling = CommonAnimTags.INJURED_LAY.tags;
    agent.getOcc().animTagsMoving = CommonAnimTags.INJURED.tags;
    
    agent.updateStats(kb, e.getCurrentDt());
  }

  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
    // Forwarded so the StandStill steering sees each door crossing.
    d_steer.doorCrossed(t, agent, door);
  }

  @Override
  public IProgressNote getProgress(KB kb, OccAgent agent) {
    return IProgressNote.PROGRESSING;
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
