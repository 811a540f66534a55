package inferno.sim.steering.inverse;

public class WanderRoomSafe implements ISeekCalc, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
