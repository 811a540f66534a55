/*
 * An animation clip that adds an IdlePlayback mode, which starts as RANDOMIZE. equals requires
 * both the base clip fields and the mode to match, and clone relies on the base clone because the
 * enum field needs no deep copy.
 */
package merlin.data.animation;

import merlin.Intl;
import merlin.data.property.DetailedProp;

/**
 * An animation clip played while idle, with a configurable playback mode.
 */
public class IdleAnimationClip extends AAnimationClip
{
	private static final long serialVersionUID = 1L;

	/**
	 * Property descriptor defaulting to RANDOMIZE; it passes values through unchanged and labels
	 * each one with its displayName.
	 */
	public static final DetailedProp<IdlePlayback> IDLE_PLAYBACK = new DetailedProp<>(-640623218, Intl.intl("Playback"),
		Intl.intl("Defines how the animation will be started and looped."), IdlePlayback.RANDOMIZE, v -> v, v -> v.displayName);

	private IdlePlayback d_idlePlayback = IdlePlayback.RANDOMIZE;

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;

		if (obj == null || !obj.getClass().equals(getClass()))
			return false;

		IdleAnimationClip clip = (IdleAnimationClip)obj;
		return super.equals(clip) && d_idlePlayback == clip.d_idlePlayback;
	}

	@Override
	public IdleAnimationClip clone()
	{
		IdleAnimationClip clone = (IdleAnimationClip)super.clone();
		return clone;
	}

	public IdlePlayback getIdlePlayback()
	{
		return d_idlePlayback;
	}

	public void setIdlePlayback(IdlePlayback mode)
	{
		d_idlePlayback = mode;
	}
}
