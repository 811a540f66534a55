package results;

/**
 * Text lookup for the results viewer. Strings are shown as they are written in the code.
 */
public final class Intl
{
	private Intl()
	{
	}

	/**
	 * @return the text to show for <code>text</code>: the text itself, as written
	 */
	public static String intl(String text)
	{
		// No translation is done; callers get their argument back unchanged.
		return text;
	}
}
