package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

/** Older form of a timed script of an obstacle (before version 0.30); part of older obstacles only. */
public class EgressScript implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Older kinds of timed events. */
	public enum EventType {
		/**
		 * Enum constants are read back by name, so these names must not change.
		 */
		OPEN, CLOSE
	}

	/** Older form of an event at a time. */
	public static class TimeBasedEvent implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
