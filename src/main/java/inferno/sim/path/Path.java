package inferno.sim.path;

public class Path implements IPath, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
