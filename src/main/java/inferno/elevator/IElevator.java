package inferno.elevator;

import common.data.ElevatorType;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.List;

/**
 * Interface for available elevator methods.
 */
public interface IElevator {

  /**
   * Initialize the elevator
   */
  void init();

  /**
   * Some initial set-up after we have all the elevator and dischargeNode data
   */
  void endInit();

  /**
   * Schedule and process the next state
   *
   * @param kb Blackboard for simulation
   */
  void update(KB kb);

  /**
   * @return Current state for this elevator
   */
  Elevator.ElevatorState getState();

  /**
   * @return String name of elevator
   */
  String getName();

  /**
   * Change state to the next state.
   *
   * @param kb            Blackboard
   * @param curElevState  State to change to
   */
  void beginState(KB kb, Elevator.ElevatorState curElevState);

  /**
   * Update some property of the state over time
   *
   * @param kb Blackboard
   */
  void updateState(KB kb);

  /**
   * Begin the pickup process for the current level.
   *
   * @param kb
   * @param nominalLoad
   */
  void beginPickup(KB kb, int nominalLoad);

  /**
   * Starts a pickup at the given time for the floor specified
   *
   * @param startTime
   * @param floorId
   */
  void changePickupTo(double startTime, int floorId);

  /**
   * Gets the level of the elevator corresponding to the given floor, or null if no such level can be found
   */
  ElevatorLevel getLevel(int floorId);

  /**
   * @return List of elevator levels
   */
  List<ElevatorLevel> getLevels();

  /**
   * @return Collection of elevator in-service levels
   */
  Collection<ElevatorLevel> getInServiceLevels();

  /**
   * @return Collection of elevator out-of-service levels
   */
  Collection<ElevatorLevel> getOutOfServiceLevels();


  /**
   * Adds the given level to this elevator
   *
   * @param level
   */
  void addLevel(ElevatorLevel level);

  /**
   * Adds the given levels to this elevator
   *
   * @param levels
   */
  void addLevels(List<ElevatorLevel> levels);

  /**
   * @return Lower level if possible, null if none is possible
   */
  ElevatorLevel getLowerLevelFor(ElevatorLevel curLevel);

  /**
   * @return  Upper level if possible, null if none is possible
   */
  ElevatorLevel getUpperLevelFor(ElevatorLevel curLevel);

  /**
   * @return     Level this elevator is currently active on
   */
  ElevatorLevel getActiveLevel();

  /**
   * Return the default discharge level, the level of the traveling node
   *
   * @return
   */
  default ElevatorLevel getDefaultDischargeLevel() {
    // Returns null if the traveling node has no elevator level assigned.
    return getTravelingNode().getElevatorLevel();
  }

  /**
   * @return Level elevator is intending to go to
   */
  ElevatorLevel getTargetLevel();

  /**
   * Gets the traveling node for the elevator.
   *
   * @return
   */
  ANode getTravelingNode();

  /**
   * Returns the node the elevator occupies while serving the given level.
   */
  ANode getTravelingNodeFor(ElevatorLevel elevLevel);

  ANode getDischargeNodeFor(ElevatorLevel level, OccAgent agent);

  ANode getInitNode();

  /**
   * @return Current level of the elevator
   */
  ElevatorLevel getCurrentLevel();

  /**
   * @return the top priority floors, if any exist
   */
  List<Integer> getTopPriorityFloors();

  /**
   * Sets the sorter used to prioritize floors.
   *
   * @param sorter The new sorting function.
   */
  void setFloorPriority(IElevatorSorter sorter);

  double getCallDistance();

  boolean isDoubleDeck();

  double getOpenTime();

  double getCloseDelay();

  double getSizeFactor();

  double getMaxDensity();

  int getNominalLoad();

  ElevatorType getType();

  Elevator.Direction getLastTravelDir();

  /**
   * Returns the direction of movement of the elevator
   *
   * @param srcFloor Source floor (most likely the current level)
   * @param dstFloor Destination floor
   * @return UP if the source level is not above the destination level, DOWN otherwise,
   * INDETERMINATE if either srcFloor or dstFloor is not an actual level of this elevator,
   * SAME if same.
   */
  default Elevator.Direction getDirection(int srcFloor, int dstFloor) {
    // Checked first, so equal ids give SAME even when the floor is not a level of this elevator.
    if (srcFloor == dstFloor)
      return Elevator.Direction.SAME;

    ElevatorLevel srcLevel = getLevel(srcFloor);
    if (srcLevel == null)
      return Elevator.Direction.INDETERMINATE;

    ElevatorLevel dstLevel = getLevel(dstFloor);
    if (dstLevel == null)
      return Elevator.Direction.INDETERMINATE;

    // Compares the min z of the pickup nodes. Equal heights with different floors report UP.
    return srcLevel.pickupNode.getGeometryBounds().getMinZ() <= dstLevel.pickupNode.getGeometryBounds().getMinZ() ? Elevator.Direction.UP : Elevator.Direction.DOWN;
  }
}
