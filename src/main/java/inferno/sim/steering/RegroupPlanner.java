package inferno.sim.steering;

public class RegroupPlanner implements IPathPlanner, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public enum State { CONNECTED, DISCONNECTED_LEADER_SIDE, DISCONNECTED_NON_LEADER_SIDE }
}
