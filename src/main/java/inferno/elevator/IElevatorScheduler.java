package inferno.elevator;

import inferno.sim.KB;

/**
 * The type parameter shadows the imported common.data.ElevatorType within this interface.
 */
public interface IElevatorScheduler<ElevatorType extends Elevator> {

  /**
   * New hall calls are registered for the elevator, demands outside the elevator
   * 
   * @param kb
   * @param elevator
   */
  public void processHallCalls(KB kb, ElevatorType elevator);

}
