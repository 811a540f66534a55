package inferno.sim.path;

public class DoorQueueEstimate implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class OccQueue implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
	public static class OccDist implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
