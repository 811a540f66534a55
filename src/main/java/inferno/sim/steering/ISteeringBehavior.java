package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * Abstraction for steering behaviors.  KBOccupants can assign these
 * to implement navigation.
 *
 */
public interface ISteeringBehavior {

   /**
    * Indicates that the Steering Behavior has completed in favor of some
    * new steering execution.  Allows resource cleanup.
    *
    * @param kb KB running simulation.
    * @param agent Agent being steered.
    * @param complete True if behavior was completed.
    */
   public void done(KB kb, OccAgent agent, boolean complete);


   /**
    * Creates a path for C1 continuous pathfollowing.  Callers can use the
    * path follow returned to point the agent continuously, perhaps responding
    * as to the step boundaries.
    *
    * @param kb KB running simulation.
    * @param agent Agent being steered.
    *
    * @return SeekCurve.
    *
    * @exception LostException
    */
   public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

   /**
    * Indicatie to steering behavior that agent has crossed a door while carrying
    * out steering behavior.  This is provided in case calculation of seek curves
    * should be delayed until agent actually reaches door.
    *
    * @param time Simulation time of traversal.
    * @param agent Agent being steered.
    * @param door DoorQueue crossed.
    */
   public void doorCrossed(double time, OccAgent agent, DoorQueue door);

   /**
    * Returns last generated path follower or null of none.  It is returned
    * for external entities needing to pick up the last path.  The last
    * does not imply it necessarily -must- be agent's current since agents
    * may not always have the opportunity to steer based on their executing
    * behavior.
    *
    * @param agent Steering agent;
    *
    * @return PathFollowing being executed or null.
    */
   public PathFollow getPathFollow(OccAgent agent);


   /**
    * Steers executing agent.
    *
    * @param kb KB running simulation.
    * @param agent Agent being steered.
    * @param steering SeekCurve that steering behavior can use
    *        at its discretion.  If behavior wants to generate it's
    *        own steering curve, then it can.  This is mainly a convenience
    *        for the common case when agent is following a mesh path.
    *
    * @return Steer request containing direction, or indication of Steer must
    *         be running.
    */
   public Steer steer(KB kb, OccAgent agent, SeekCurve steering);

   /**
    * Amount of simulation time after which Behavior no longer matters and
    * can be removed.
    *
    * @param kb KB running simulation.
    * @param agent Agent being steered.
    *
    * @return Simulation time to invalidate behavior execution (return Double.MAX_VALUE
    *         for execution that does not time out.
    */
   public double getTimeLimit(KB kb, OccAgent agent);
}
