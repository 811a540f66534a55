package inferno.sim.steering.inverse;

public class InvSteerMeta implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class Memento implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
