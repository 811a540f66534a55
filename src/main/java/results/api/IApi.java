package results.api;

import java.io.IOException;
import java.util.List;

import thunderheadeng.gui.Mediator;

/**
 * Entry points of the results viewer: sessions, their mediators, attaching results and commands.
 */
public interface IApi
{
	/**
	 * The kinds of results that can be attached.
	 */
	enum ResultsType
	{
		/** simulator results, a .pfr file */
		PATHFINDER,
		/** fire model results, a .smv file */
		FDS,
	}

	/**
	 * @param prefsFilename the file the viewer's own settings are kept in
	 */
	ISession newRootSession(String prefsFilename);

	/**
	 * @return the mediator that carries the session's events to its views
	 */
	Mediator newMediator(ISession session, ICallbacks callbacks);

	/**
	 * Reads the results file and attaches its results to the session, replacing results of the same
	 * type.
	 * 
	 * @param warnings receives the problems that did not stop the results from being attached
	 */
	void attachResults(ISession session, ResultsType type, String filename, List<String> warnings) throws IOException;

	/**
	 * Runs a text command on the session.
	 */
	void executeCommand(ISession session, String command);
}
