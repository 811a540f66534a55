package inferno.sim.path;

public class PartialPath implements IPath, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
