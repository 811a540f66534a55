package inferno.sim;

public class OccGroup implements IOccGroup, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
