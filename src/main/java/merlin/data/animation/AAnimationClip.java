/*
 * Base data for one animation clip: a file path, a unitless start-frame offset, a playback
 * transform, a retarget mode and a base-pose source path, plus a UUID and a JSON object of extra
 * properties. Each editable field has a matching DetailedProp constant that supplies its default,
 * copy function and display formatting, and clone uses those copy functions field by field.
 * Equality compares the UUID and the five editable fields, so two clips with identical settings
 * but different UUIDs are unequal.
 */
package merlin.data.animation;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.UUID;

import merlin.Intl;
import merlin.data.property.DetailedProp;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;

import thunderheadeng.units.UnitDouble;

public abstract class AAnimationClip implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Formatting shows only the last path element, e.g. "anims/walk.fbx" displays as "walk.fbx";
	 * the clone function just converts to a string, since strings are immutable.
	 */
	public static final DetailedProp<String> FILE = new merlin.data.property.DetailedProp<>(
			/*id*/			1987994580,
			/*name*/		Intl.intl("Clip"),
			/*description*/	Intl.intl("The animation file that will be played."),
			/*defValue*/	"",
			/*clone*/		v -> v.toString(),
			/*format*/		v -> Paths.get(v).getFileName().toString());
	
	/**
	 * A plain frame count with dimensionless Unit.ONE; the clone builds a new UnitDouble from the
	 * raw value and unit, so the copy does not share the original instance.
	 */
	public static final DetailedProp<UnitDouble> FRAME_OFFSET = new merlin.data.property.DetailedProp<>(
			/*id*/			355421375,
			/*name*/		Intl.intl("Start Frame"),
			/*description*/	Intl.intl("Remaps the specified frame as the first frame of the animation.\n"
										+ "For walking animations, this should be the frame at which the\n"
										+ "avatar's legs are together and the left leg is about to step forward."),
			/*defValue*/	new UnitDouble(0d, Unit.ONE),
			/*clone*/		v -> new UnitDouble(v.getRawValue(), v.getUnit()),
			/*format*/		v -> v.toString());
	
	public static final DetailedProp<AnimationTransform> TRANSFORM = new merlin.data.property.DetailedProp<>(
			/*id*/			75572467,
			/*name*/		Intl.intl("Transform"),
			/*description*/	Intl.intl("Transformation applied to this animation during playback."),
			/*defValue*/	new AnimationTransform(),
			/*clone*/		v -> new AnimationTransform(v),
			/*format*/		v -> v.toString());
	
	/**
	 * The clone returns the same constant, since enum values are shared singletons; formatting
	 * uses the localized display name.
	 */
	public static final DetailedProp<AnimRetargetMode> RETARGET_MODE = new DetailedProp<>(
			/*id*/			1097401916,
			/*name*/		Intl.intl("Retarget Mode"),
			/*description*/	Intl.intl("Defines how this animation will be retargeted to avatars."),
			/*defValue*/	AnimRetargetMode.SELF,
			/*clone*/		(AnimRetargetMode v) -> v,
			/*format*/		(AnimRetargetMode v) -> v.displayName);
	
	public static final DetailedProp<String> RETARGET_SOURCE = new DetailedProp<>(
			/*id*/			-1377799430,
			/*name*/		Intl.intl("Base Pose"),
			/*description*/	guiUtil.encodeToHtmlLabel(Intl.intl("Defines the file containing either a T-pose or A-pose for the animation's avatar.\n"
															+ "Usually, this is a file containing the avatar itself. Some animation files may contain\n"
															+ "both the animation and the base pose.")),
			/*defValue*/	"",
			/*clone*/		v -> v,
			/*format*/		v -> Paths.get(v).getFileName().toString());
	
	
	/**
	 * Assigned randomly on construction; clone keeps it, so a clone equals its original until
	 * setUuid gives it another one.
	 */
	private UUID d_uuid;
	private String d_path;
	private UnitDouble d_frameOffset;
	private AnimationTransform d_transform;
	private AnimRetargetMode d_retargetMode;
	private String d_retargetSource;
	
	/**
	 * equals ignores this object, and clone leaves the copy pointing at the same instance.
	 */
	private JSONObject d_extraProps;
	
	
	protected AAnimationClip()
	{
		d_uuid = UUID.randomUUID();
		d_path = "";
		d_frameOffset = new UnitDouble(0d, Unit.ONE);
		d_transform = new AnimationTransform();
		d_retargetMode = AnimRetargetMode.SELF;
		d_retargetSource = "";
		
		d_extraProps = new JSONObject();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == this) {
			return true;
		}
		
		// Requires the exact same runtime class, so clips of two different subclasses are never
		// equal, even with matching fields.
		if(obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}
		
		AAnimationClip clip = (AAnimationClip)obj;
		// d_uuid is dereferenced directly, so it must not be null here; the other fields go
		// through Objects.equals and tolerate null.
		return (d_uuid.equals(clip.d_uuid) &&
				Objects.equals(d_path, clip.d_path) &&
				Objects.equals(d_frameOffset, clip.d_frameOffset) &&
				Objects.equals(d_transform, clip.d_transform) &&
				Objects.equals(d_retargetMode, clip.d_retargetMode) &&
				Objects.equals(d_retargetSource, clip.d_retargetSource));
	}
	
	@Override
	public int hashCode()
	{
		// Equal clips always share a UUID, so hashing on it alone stays consistent with equals.
		return Objects.hashCode(d_uuid);
	}
	
	@Override
	public AAnimationClip clone()
	{
		try {
			// Object.clone copies every field, including the UUID and the extra-props reference;
			// the lines below then replace the editable fields with copies made by each property's
			// clone function.
			AAnimationClip clip = (AAnimationClip)super.clone();
			clip.d_path = FILE.cloneValue(d_path);
			clip.d_frameOffset = FRAME_OFFSET.cloneValue(d_frameOffset);
			clip.d_transform = TRANSFORM.cloneValue(d_transform);
			clip.d_retargetMode = RETARGET_MODE.cloneValue(d_retargetMode);
			clip.d_retargetSource = RETARGET_SOURCE.cloneValue(d_retargetSource);
			return clip;
		} catch(CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}
	
	
	public UUID getUuid() {
		return d_uuid;
	}
	
	public void setUuid(UUID uuid) {
		d_uuid = uuid;
	}
	
	
	public String getPath() {
		return d_path;
	}
	
	public void setPath(String path) {
		d_path = path;
	}
	
	
	public UnitDouble getFrameOffset() {
		return d_frameOffset;
	}
	
	public void setFrameOffset(UnitDouble offset) {
		d_frameOffset = offset;
	}
	
	
	public AnimationTransform getTransform() {
		return d_transform;
	}
	
	public void setTransform(AnimationTransform transform) {
		d_transform = transform;
	}
	
	
	public AnimRetargetMode getRetargetMode() {
		return d_retargetMode;
	}
	
	public void setRetargetMode(AnimRetargetMode mode) {
		d_retargetMode = mode;
	}
	
	
	public String getRetargetSource() {
		return d_retargetSource;
	}
	
	public void setRetargetSource(String source) {
		d_retargetSource = source;
	}
	
	
	public JSONObject getExtraProps() {
		return d_extraProps;
	}
	
	public void setExtraProps(JSONObject props) {
		d_extraProps = props;
	}
}
