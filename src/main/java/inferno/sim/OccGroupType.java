package inferno.sim;

public class OccGroupType implements IOccGroup, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static class GroupCreationData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
