package inferno.sim;

public class AssistedEvacClientAgent implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
