package inferno.sim;

public class OccStats implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class PerAgentData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
