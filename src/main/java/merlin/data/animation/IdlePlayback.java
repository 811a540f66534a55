/*
 * Three idle playback modes: randomize, play once, or repeat. Each constant carries a short
 * lowercase key in jsonName, plus a translated display name and description.
 */
package merlin.data.animation;

import merlin.Intl;

/**
 * How an idle animation clip is started and looped.
 */
public enum IdlePlayback
{
	RANDOMIZE("randomize", Intl.intl("Randomize"), Intl.intl("The animation will start at a random frame and repeat indefinitely.")),
	PLAY_ONCE("once", Intl.intl("Play Once"), Intl.intl("The animation will play once from the beginning and then hold the last frame.")),
	REPEAT("repeat", Intl.intl("Repeat"), Intl.intl("The animation will play from the beginning and repeat indefinitely."));

	public final String jsonName, displayName, description;

	private IdlePlayback(String jsonName, String displayName, String description)
	{
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
	}
}
