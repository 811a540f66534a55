package inferno.sim;

/**
 * The movement modes a run can use. Reordering the constants changes their ordinal values.
 */
public enum SimulationMode {
	STEERING, SFPE
}
