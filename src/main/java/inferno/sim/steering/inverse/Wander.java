package inferno.sim.steering.inverse;

public class Wander implements ISeekCalc, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
