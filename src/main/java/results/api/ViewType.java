package results.api;

/**
 * The views a results factory can create.
 */
public enum ViewType
{
	/**
	 * DefaultResultsFactory rejects any type without a case of its own.
	 */
	MODELVIEW,
}
