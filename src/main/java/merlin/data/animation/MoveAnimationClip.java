package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DetailedProp;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * A movement clip whose playback rate scales with occupant speed; speeds are in m/s.
 */
public class MoveAnimationClip extends AAnimationClip {
	private static final long serialVersionUID = 1L;

	/**
	 * Natural speed defaults to 1.0 and top speed to no upper limit, as the parser and the new
	 * animation dialog have them.
	 */
	public static final DetailedProp<UnitDouble> NATURAL_SPEED = new DetailedProp<>(
			-1880550362,
			Intl.intl("Natural Speed"),
			Intl.intl("The natural movement speed of this animation.\n"
					+ "When the occupant is moving at this speed, the animation will be played back at 1x speed.\n"
					+ "If the occupant is moving at twice this speed, the animation will be played back at 2x speed, etc."),
			new UnitDouble(1.0, SI.METER.divide(SI.SECOND)),
			v -> new UnitDouble(v.getRawValue(), v.getUnit()),
			v -> v.toString());

	public static final DetailedProp<UnitDouble> TOP_SPEED = new DetailedProp<>(
			-1112093708,
			Intl.intl("Top Speed"),
			Intl.intl("The maximum movement speed at which this animation will be used."),
			new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND)),
			v -> new UnitDouble(v.getRawValue(), v.getUnit()),
			v -> v.toString());

	/**
	 * Field defaults are used only when the clip is built directly rather than parsed, e.g. a row
	 * added in the animation editor; they are the property defaults.
	 */
	private UnitDouble d_naturalSpeed = new UnitDouble(1.0, SI.METER.divide(SI.SECOND));
	private UnitDouble d_topSpeed = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND));

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// An exact class match keeps this equality symmetric with other AAnimationClip subclasses.
		if (obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}
		MoveAnimationClip clip = (MoveAnimationClip) obj;
		return super.equals(clip) &&
			Objects.equals(d_naturalSpeed, clip.d_naturalSpeed) &&
			Objects.equals(d_topSpeed, clip.d_topSpeed);
	}

	@Override
	public MoveAnimationClip clone() {
		// The speeds are copied through the properties' clone functions so that the clone does not
		// share UnitDouble instances with the original.
		var clone = (MoveAnimationClip) super.clone();
		clone.d_naturalSpeed = NATURAL_SPEED.cloneValue(d_naturalSpeed);
		clone.d_topSpeed = TOP_SPEED.cloneValue(d_topSpeed);
		return clone;
	}

	public UnitDouble getNaturalSpeed() {
		return d_naturalSpeed;
	}

	public void setNaturalSpeed(UnitDouble speed) {
		d_naturalSpeed = speed;
	}

	public UnitDouble getTopSpeed() {
		return d_topSpeed;
	}

	public void setTopSpeed(UnitDouble speed) {
		d_topSpeed = speed;
	}
}
