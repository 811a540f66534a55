package merlin.events;

import java.util.function.Predicate;

/** Filters for model events. */
public final class EventUtil {

	private EventUtil() {
	}

	/** Accepts the changes that modify the model: every change but a {@link NonModifyingEvent}. */
	public static Predicate<Object> acceptOnlyModifying() {
		// Anything that is not a NonModifyingEvent counts as modifying, including null.
		return change -> !(change instanceof NonModifyingEvent);
	}
}
