package inferno.sim;

public class CycleBreaker implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
