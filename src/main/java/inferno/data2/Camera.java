package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * A camera of the model: a view for the results, and for security cameras, a pan-tilt-zoom
 * camera that the simulation moves.
 */
public class Camera implements IPropertySet, IAnimSrc, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How the camera projects the view.
	 */
	public static enum Type { PERSPECTIVE, ORTHO }

	/** The range and speed of one pan, tilt or zoom axis. */
	public static class PTZSpec implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Pan and tilt ranges are angles in radians; zoom is a factor.
		 */
		public final double rangeMin, rangeMax, maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed)
		{
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
	}

	/**
	 * With no name set, toString prints the id followed by an empty name.
	 */
	public static final Prop<String> PROP_NAME = new Prop<>("Camera.NAME", "");
	public static final Prop<Type> PROP_TYPE = new Prop<>("Camera.TYPE", Type.PERSPECTIVE);
	/** Field of view, in radians. */
	public static final Prop<Double> PROP_FOV = new Prop<>("Camera.FOV", Math.toRadians(45));
	/**
	 * The default camera sits one unit above the origin looking straight down, so up is +y; +z
	 * would be parallel to the view direction.
	 */
	public static final Prop<Point3d> PROP_LOC = new Prop<>("Camera.LOC", new Point3d(0, 0, 1));
	public static final Prop<Point3d> PROP_REF = new Prop<>("Camera.REF", new Point3d(0, 0, 0));
	public static final Prop<Vector3d> PROP_UP = new Prop<>("Camera.UP", new Vector3d(0, 1, 0));
	public static final Prop<Double> PROP_ZOOM = new Prop<>("Camera.ZOOM", 1.0);
	public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>("Camera.ZOOM_LOC", new Point2d(0, 0));
	/** Whether this is a security camera that the simulation moves. */
	public static final Prop<Boolean> PROP_SECURITY = new Prop<>("Camera.SECURITY", false);
	/** The axis the camera pans about. */
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>("Camera.PTZ_ORIENT", new Vector3d(0, 0, 1));
	/**
	 * Default pan covers a full turn; at pi/4 per time unit a sweep from -pi to pi takes 8 time
	 * units.
	 */
	public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>("Camera.PAN_INFO", new PTZSpec(-Math.PI, Math.PI, Math.PI / 4));
	/**
	 * Default tilt runs from straight down to straight up, a half turn.
	 */
	public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>("Camera.TILT_INFO", new PTZSpec(-Math.PI / 2, Math.PI / 2, Math.PI / 4));
	public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>("Camera.ZOOM_INFO", new PTZSpec(1, 10, 1));

	private final int d_id;
	/**
	 * All camera settings live in this property set; the id is kept apart and never changes.
	 */
	private final IPropertySet d_props = new PropertySet();

	public Camera(int id)
	{
		d_id = id;
	}

	public int getId()
	{
		return d_id;
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_props.set(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public String toString()
	{
		return "Camera " + d_id + ": " + get(PROP_NAME);
	}
}
