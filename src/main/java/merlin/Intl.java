package merlin;

/**
 * Text lookup for the editor. Strings are shown as they are written in the code; arguments, when
 * given, are put in with {@link String#format}.
 */
public final class Intl {

	private Intl() {
	}

	/**
	 * @return the text to show for <code>text</code>: the text itself, as written
	 */
	public static String intl(String text) {
		// There is no lookup; the argument is returned as given.
		return text;
	}
}
