package inferno.sim;

public class OccEnvData implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class QInfo implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
