package inferno.sim.steering;

public class PathFollow implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class Status implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
