package inferno.sim;

public class ObjectTracker<T, C> implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
