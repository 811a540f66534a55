package inferno.sim;

public interface IDoorFlowrate {
	class Fixed implements IDoorFlowrate, java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
