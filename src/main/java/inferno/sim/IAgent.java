package inferno.sim;

/**
 * Something the engine moves each step: occupants and cameras.
 */
public interface IAgent {

	/**
	 * @return false when the agent cannot start
	 */
	boolean init(KB kb, Param p);

	/**
	 * True once the agent has finished; OccGroup.update drops such members and OccGroupType.update
	 * puts them in no group.
	 */
	boolean isDone();

	/** decides the next move, before any agent moves */
	void preMove(KB kb, Param p, double dt);

	/** makes the move */
	void update(KB kb, Param p, double dt);
}
