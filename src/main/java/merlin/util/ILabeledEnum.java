/*
 * Contract for values that expose a display name and a description.
 */
package merlin.util;

public interface ILabeledEnum
	{
	public String getName();
	public String getDescription();
	}
