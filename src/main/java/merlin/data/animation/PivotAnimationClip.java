/*
 * Holds a pivot clip's turning-speed settings, in radians per second, on top of the shared clip
 * data. The two DetailedProp constants describe these settings and their defaults. Both equals and
 * clone cover the two speed fields together with the superclass state.
 */
package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DetailedProp;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class PivotAnimationClip extends AAnimationClip {
	private static final long serialVersionUID = 1L;

	/**
	 * Natural speed defaults to 1.0 and top speed to no upper limit, as in MoveAnimationClip and
	 * the parser.
	 */
	public static final DetailedProp<UnitDouble> NATURAL_SPEED = new DetailedProp<>(
			-1262855578,
			Intl.intl("Natural Speed"),
			Intl.intl("The natural turning speed of this animation.\n"
					+ "When the occupant is turning at this speed, the animation will be played back at 1x speed.\n"
					+ "If the occupant is turning at twice this speed, "
					+ "the animation will be played back at 2x speed, etc."),
			new UnitDouble(1.0, SI.RADIAN.divide(SI.SECOND)),
			v -> new UnitDouble(v.getRawValue(), v.getUnit()),
			v -> v.toString());

	/**
	 * Defaults to positive infinity, so a clip with no top speed set has no upper limit; the
	 * parser uses the same default when "maxSpeed" is absent.
	 */
	public static final DetailedProp<UnitDouble> TOP_SPEED = new DetailedProp<>(
			-325372069,
			Intl.intl("Top Speed"),
			Intl.intl("The maximum movement speed at which this clip will be used."),
			new UnitDouble(Double.POSITIVE_INFINITY, SI.RADIAN.divide(SI.SECOND)),
			v -> new UnitDouble(v.getRawValue(), v.getUnit()),
			v -> v.toString());

	/**
	 * Starts at the property defaults, so a clip built without parsing has a natural speed of 1
	 * rad/s and no top-speed limit.
	 */
	private UnitDouble d_naturalSpeed = new UnitDouble(1.0, SI.RADIAN.divide(SI.SECOND));
	private UnitDouble d_topSpeed = new UnitDouble(Double.POSITIVE_INFINITY, SI.RADIAN.divide(SI.SECOND));

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Requires the exact same class, so a subclass instance never equals a PivotAnimationClip
		// and the cast below cannot fail.
		if (obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}
		PivotAnimationClip clip = (PivotAnimationClip) obj;
		// Objects.equals also handles speeds set to null through the setters.
		return super.equals(clip) &&
			Objects.equals(d_naturalSpeed, clip.d_naturalSpeed) &&
			Objects.equals(d_topSpeed, clip.d_topSpeed);
	}

	@Override
	public PivotAnimationClip clone() {
		var clone = (PivotAnimationClip) super.clone();
		// Replaces the speed references carried over by super.clone() with copies produced through
		// each property's cloneValue, so the clone does not share them with the original.
		clone.d_naturalSpeed = NATURAL_SPEED.cloneValue(d_naturalSpeed);
		clone.d_topSpeed = TOP_SPEED.cloneValue(d_topSpeed);
		return clone;
	}

	public UnitDouble getNaturalSpeed() {
		return d_naturalSpeed;
	}

	/**
	 * Any unit is accepted here; the writer converts to radians per second on output.
	 */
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
