package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.data.IMerlinObj;

import thunderheadeng.util.IWarning;

/**
 * A problem found in a model before a simulation: what is wrong, how to fix it and the objects
 * that cause it. The first three fields are the columns of a warning report (message, fix,
 * components).
 */
public class SimError implements IWarning {

	/** How bad a problem is: a CRITICAL one stops a simulation, a MODERATE one is a warning. */
	public enum Level {
		MODERATE(1), CRITICAL(2);

		public final int severity;

		private Level(int severity) {
			this.severity = severity;
		}
	}

	public final String cause;
	public final String fix;
	public final List<IMerlinObj> causeObjs;
	public final Level level;

	public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs) {
		this.level = level;
		// Null text becomes empty, so toString and reports never see null.
		this.cause = cause == null ? "" : cause;
		this.fix = fix == null ? "" : fix;
		// A read-only copy with nulls dropped; later changes to the given collection do not show.
		List<IMerlinObj> objs = new ArrayList<>();
		for (IMerlinObj obj : causeObjs)
			if (obj != null)
				objs.add(obj);
		this.causeObjs = Collections.unmodifiableList(objs);
	}

	public SimError(Level level, String cause, String fix, IMerlinObj... causeObjs) {
		this(level, cause, fix, Arrays.asList(causeObjs));
	}

	@Override
	public String toString() {
		// The fix is appended only when there is one, after a single space.
		return fix.isEmpty() ? cause : cause + " " + fix;
	}
}
