package inferno.sim.output;

public abstract class AVisWriter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class InterleavedBlockWriter implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
