package inferno.sim;

public interface IRelation {
	class AssistedBy implements IRelation, java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
	class Assisting implements IRelation, java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
