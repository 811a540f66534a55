package inferno.sim.steering.inverse;

public abstract class ASeek implements ISeekCalc, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
