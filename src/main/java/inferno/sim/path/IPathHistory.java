package inferno.sim.path;

/**
 * Tells whether a search has passed through the room up to the current step.
 */
public interface IPathHistory {
	boolean isVisited(inferno.data2.ANode room);
}
