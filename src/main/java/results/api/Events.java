package results.api;

/**
 * Change keys raised on a session, besides its properties.
 */
public enum Events
{
	/**
	 * Attaching and detaching are raised separately for each kind of results.
	 */
	PATHFINDER_RESULTS_ATTACHED,
	PATHFINDER_RESULTS_DETACHED,
	FDS_RESULTS_ATTACHED,
	FDS_RESULTS_DETACHED,
	CAMERA_RESET,
}
