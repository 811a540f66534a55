/*
 * Six movement directions, each with a lowercase JSON key and a localized display name; opposite
 * pairs them as forward/backward, up/down and left/right.
 */
package merlin.data.animation;

import merlin.Intl;

public enum AnimDirection
{
	FORWARD("forward", Intl.intl("Forward")),
	BACKWARD("backward", Intl.intl("Backward")),
	UP("up", Intl.intl("Up")),
	DOWN("down", Intl.intl("Down")),
	LEFT("left", Intl.intl("Left")),
	RIGHT("right", Intl.intl("Right"));
	
	
	public final String jsonName;
	public final String displayName;
	
	private AnimDirection(String jsonName, String displayName) {
		this.jsonName = jsonName;
		this.displayName = displayName;
	}
	
	public AnimDirection opposite() {
		switch(this) {
		case FORWARD: return BACKWARD;
		case BACKWARD: return FORWARD;
		case UP: return DOWN;
		case DOWN: return UP;
		case LEFT: return RIGHT;
		case RIGHT: return LEFT;
		// Unreachable for the six constants; a new constant needs its own case, or opposite
		// returns null for it.
		default: return null;
		}
	}	
}
