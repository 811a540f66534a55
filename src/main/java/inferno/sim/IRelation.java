package inferno.sim;

/**
 * A relationship between two agents, kept by each agent (one per kind).
 */
public interface IRelation {

	/** this agent is helped by another one */
	class AssistedBy implements IRelation, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The helped agent keeps this object; the helper keeps the matching Assisting.
		 */
		public final OccAgent agentHelping;

		public AssistedBy(OccAgent agentHelping) {
			this.agentHelping = agentHelping;
		}
	}

	/** this agent helps another one */
	class Assisting implements IRelation, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The helper keeps this object; the helped agent keeps the matching AssistedBy.
		 */
		public final OccAgent agentBeingHelped;

		public Assisting(OccAgent agentBeingHelped) {
			this.agentBeingHelped = agentBeingHelped;
		}
	}
}
