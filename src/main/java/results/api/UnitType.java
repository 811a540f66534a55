package results.api;

/**
 * The kinds of values whose display unit the host application chooses.
 */
public enum UnitType
{
	/**
	 * ResultsApp maps TIME to the time unit type and everything else to length.
	 */
	LENGTH,
	TIME,
}
