package inferno.sim.steering;

/**
 * Thrown when an agent cannot find a way to its goal.
 */
public class LostException extends Exception {
	private static final long serialVersionUID = 1L;

	public LostException() {
		super();
	}

	/**
	 * PathFollow.planPath throws with a message naming the agent.
	 */
	public LostException(String message) {
		super(message);
	}
}
