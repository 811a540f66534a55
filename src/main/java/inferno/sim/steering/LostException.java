package inferno.sim.steering;

public class LostException extends Exception {
	private static final long serialVersionUID = 1L;
}
