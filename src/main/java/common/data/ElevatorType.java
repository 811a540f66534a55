package common.data;

/**
 * ElevatorType specifies the function of an elevator.
 */
public enum ElevatorType {
    /**
     * Elevator used for evacuation.
     */
    EVAC,

    /**
     * Elevator used for scanning.
     */
    SCAN
}
