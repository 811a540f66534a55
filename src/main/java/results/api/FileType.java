package results.api;

/**
 * The kinds of files the results view writes, each with its own default extension and last used
 * path.
 */
public enum FileType
{
	/**
	 * Each constant keeps its own last used path, so movies and screenshots do not share one.
	 */
	MOVIE,
	LIVEVIDEO,
	SCREENSHOT,
}
