/*
 * Declares the per-agent AI core contract. It has lifecycle hooks (init, preMove, update and
 * doorCrossed) and queries for steering, seeking, progress, remaining work, and the attractor or
 * occupant target in use.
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

import java.util.Optional;

public interface IAiCore {
  
  /**
   * Empty default, so a core with nothing to do when its agent is lost need not override it.
   */
  default void processLost(KB kb, OccAgent agent) {
  }
  
  boolean isSeeking(KB kb, OccAgent agent);

  public ISteeringBehavior getSteering(OccAgent agent);
  
  public void init(KB kb, OccAgent agent);
  
  /**
   * Called before the agent moves
   * @param dt time step
   */
  public void preMove(KB kb, OccAgent agent, double dt);
  
  public void update(Engine e, KB kb, OccAgent agent);
  
  public void doorCrossed(double t, OccAgent agent, DoorQueue door);
  
  /** Progress across goal list */
  public IProgressNote getProgress(KB kb, OccAgent agent);
  
  /** 
   * Whether the agent still has something to do
   */
  public boolean getHasMoreToDo(KB kb, OccAgent agent);
 
  /**
   * The shown implementations return Optional.empty() rather than null when nothing is in use.
   */
  public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent);
  
  public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent);
}
