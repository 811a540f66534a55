/*
 * Three playback situations for an animation (idling, seeking and turning), each with a JSON key,
 * a localized display name and a description. Animation.setType uses the chosen value to decide
 * which clip lists to keep.
 */
package merlin.data.animation;

import merlin.Intl;

public enum AnimType
{
	IDLE(
			/*jsonName*/		"idle",
			/*displayName*/		Intl.intl("Idle"),
			/*description*/		Intl.intl("The animation may play while the occupant is idling")),
	
	MOVE(
			/*jsonName*/		"move",
			/*displayName*/		Intl.intl("Move"),
			/*description*/		Intl.intl("The animation may play while the occupant is seeking.")),
	
	PIVOT(
			/*jsonName*/		"pivot",
			/*displayName*/		Intl.intl("Pivot"),
			/*description*/		Intl.intl("The animation may play while the occupant is turning."));
	
	
	public final String jsonName;
	public final String displayName;
	public final String description;
	
	private AnimType(String jsonName, String displayName, String description)
	{
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
	}
}
