package inferno.sim.output;

import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.util.Collection;

/**
 * Writes the time history of the occupants (position, speed, location, ...) as CSV.
 */
public interface IOccDataWriter extends Closeable, java.io.Serializable {

	void open(Param params) throws FileNotFoundException;

	/**
	 * Narrows Closeable.close: callers need not handle a checked IOException.
	 */
	@Override
	void close();

	void writeHeader();

	/**
	 * @param removeFinished stop writing the agents that have finished
	 */
	void writeFrame(double t, boolean removeFinished);

	/** starts writing the agents (added to the simulation at time t) */
	void addAgents(double t, Collection<OccAgent> agents);
}
