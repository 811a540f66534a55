/*
 * Holds a scale, a rotation angle about an axis, and a translation. The defaults are a
 * dimensionless scale of 1, zero radians about the z axis, and a translation at the origin in
 * meters. All fields are final, but the objects they hold are shared and not copied by the
 * constructors or getters. equals compares all four parts.
 */
package merlin.data.animation;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A scale, a rotation about an axis and a translation applied to an animation.
 */
public class AnimationTransform implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_scale;
	private final UnitDouble d_rotation;
	private final Vector3d d_rotAxis;
	private final UnitPoint3D d_translation;

	public AnimationTransform()
	{
		d_scale = new UnitDouble(1, Unit.ONE);
		d_rotation = new UnitDouble(0, SI.RADIAN);
		d_rotAxis = new Vector3d(0, 0, 1);
		d_translation = new UnitPoint3D(0, 0, 0, SI.METER);
	}

	public AnimationTransform(UnitDouble scale, UnitDouble rotation, Vector3d rotAxis, UnitPoint3D translation)
	{
		d_scale = scale;
		d_rotation = rotation;
		d_rotAxis = rotAxis;
		d_translation = translation;
	}

	public AnimationTransform(AnimationTransform xform)
	{
		// Copies the references, so the new transform shares the same unit values and the same
		// Vector3d as xform.
		d_translation = xform.d_translation;
		d_rotation = xform.d_rotation;
		d_rotAxis = xform.d_rotAxis;
		d_scale = xform.d_scale;
	}

	public UnitDouble getScale()
	{
		return d_scale;
	}

	public UnitDouble getRotation()
	{
		return d_rotation;
	}

	public Vector3d getRotationAxis()
	{
		return d_rotAxis;
	}

	public UnitPoint3D getTranslation()
	{
		return d_translation;
	}

	@Override
	public boolean equals(Object comparable)
	{
		if (comparable == this)
			return true;

		// An exact class match is required, so a subclass instance never equals a plain
		// AnimationTransform.
		if (comparable == null || !comparable.getClass().equals(getClass()))
			return false;

		AnimationTransform xform = (AnimationTransform)comparable;

		return d_scale.equals(xform.d_scale)
			&& d_rotation.equals(xform.d_rotation)
			&& d_rotAxis.equals(xform.d_rotAxis)
			&& d_translation.equals(xform.d_translation);
	}
}
