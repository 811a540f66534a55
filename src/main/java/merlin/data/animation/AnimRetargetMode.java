/*
 * Ways an animation can be retargeted to other avatars, each carrying a JSON key, a localized
 * display name and description, and two flags. Only OTHER sets the last flag, marking that its
 * base pose comes from a separate file named by the clip's retarget source; only NONE and SAME
 * have manuallyCreated set.
 */
package merlin.data.animation;

import merlin.Intl;
import merlin.gui.guiUtil;

public enum AnimRetargetMode
{
	NONE(
			/*jsonName*/			"none",
			/*displayName*/			Intl.intl("None"),
			/*description*/			Intl.intl("The animation will not be retargeted.\n"
									+ "In this mode, the animation will only play on the exact avatar it was created for."),
			/*manuallyCreated*/		true,
			/*needsBasePoseFile*/	false),
	
	SAME(
			/*jsonName*/			"same",
			/*displayName*/			Intl.intl("Same"),
			/*description*/			Intl.intl("The animation will be retargeted only to avatars with identical skeletal structure\n"
									+ "to the avatar this animation was created for."),
			/*manuallyCreated*/		true,
			/*needsBasePoseFile*/	false),
	
	SELF(
			/*jsonName*/			"self",
			/*displayName*/			Intl.intl("Self"),
			/*description*/			Intl.intl("The animation can be retargeted to any avatar.\n"
									+ "The original skeletal structure must be stored in the animation file."),
			/*manuallyCreated*/		false,
			/*needsBasePoseFile*/	false),
	
	/**
	 * The description goes through guiUtil.encodeToHtmlLabel because it contains bold markup
	 * around Retarget Source.
	 */
	OTHER(
			/*jsonName*/			"other",
			/*displayName*/			Intl.intl("Other"),
			/*description*/			guiUtil.encodeToHtmlLabel(Intl.intl("The animation can be retargeted to any avatar.\n"
									+ "The original skeletal structure is stored in <b>Retarget Source</b>.")),
			/*manuallyCreated*/		false,
			/*needsBasePoseFile*/	true);
	
	
	public final String jsonName;
	public final String displayName;
	public final String description;
	public final boolean manuallyCreated;
	/**
	 * Filled from each constant's needsBasePoseFile argument.
	 */
	public final boolean requiresExternalBasePoseSource;
	
	private AnimRetargetMode(String jsonName, String displayName, String description, boolean manuallyCreated, boolean requiresExternalBasePoseSource)
	{
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
		this.manuallyCreated = manuallyCreated;
		this.requiresExternalBasePoseSource = requiresExternalBasePoseSource;
	}
	
	
	/**
	 * String conversion yields the localized name rather than the constant name, matching the
	 * RETARGET_MODE formatter.
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
