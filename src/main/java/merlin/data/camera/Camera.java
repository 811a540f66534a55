/*
 * Models a named scene camera whose settings live in a property set keyed by Prop objects, with
 * name and visibility held outside it. Every typed write goes through set or remove, which fire
 * changedEvt only when the stored value really changes. The constructor fills defaults, and
 * readObject migrates older streams before filling defaults again. Generic property access,
 * restore by cloning, weak tag dependencies and a pink vertex display geometry build on the same
 * set.
 */
package merlin.data.camera;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

@SuppressWarnings("ClassHasNoToStringMethod")
public class Camera
	extends NamedMerlinObj
	implements IPropertySet, ICameraObj, IRestorable, IMerlinGeomSrc, IViewObj,
	IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;

	public static enum Type {
		ORTHO, PERSPECTIVE
	}

	/**
	 * The deprecated props hold the view fields that older streams stored one by one; readObject
	 * folds them into PROP_CAMDATA and then removes them.
	 */
	@Deprecated
	public static final IPropertySet.Prop<Type> PROP_TYPE = new IPropertySet.Prop<Type>(1, Type.PERSPECTIVE);
	@Deprecated
	public static final IPropertySet.Prop<Point3d> PROP_LOC = new IPropertySet.Prop<Point3d>(2, new Point3d(0, 0, 1));
	@Deprecated
	public static final IPropertySet.Prop<Point3d> PROP_REF = new IPropertySet.Prop(3, new Point3d(0, 0, 0));
	@Deprecated
	public static final IPropertySet.Prop<Vector3d> PROP_UP = new IPropertySet.Prop(4, new Vector3d(0, 1, 0));
	@Deprecated
	public static final IPropertySet.Prop<double[]> PROP_CLIP = new IPropertySet.Prop(5, new double[] {
		0.1,
		Double
			.POSITIVE_INFINITY});
	@Deprecated
	public static final IPropertySet.Prop<Double> PROP_ZOOM = new IPropertySet.Prop(6, Double.valueOf(1));
	@Deprecated
	public static final IPropertySet.Prop<Point2d> PROP_ZOOM_LOC = new IPropertySet.Prop(7, new Point2d(0, 0));
	/**
	 * A 65 degree field of view, converted into Geometry.ANGLE_UNIT.
	 */
	@Deprecated
	public static final IPropertySet.Prop<Double> PROP_FOV = new IPropertySet.Prop(8, Double.valueOf(
		UnitDouble.convert(65, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT)));
	public static final IPropertySet.Prop<Boolean> PROP_SECURITY = new IPropertySet.Prop(9, Boolean.FALSE);
	/**
	 * Each PTZSpec holds minimum, maximum and max speed: pan is unbounded, tilt runs from -PI/2 to
	 * 0, and zoom starts at 1 with no upper limit.
	 */
	public static final IPropertySet.Prop<PTZSpec> PROP_PAN_INFO =
		new IPropertySet.Prop<Camera.PTZSpec>(10, new PTZSpec(
			Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI / 4));
	public static final IPropertySet.Prop<PTZSpec> PROP_TILT_INFO =
		new IPropertySet.Prop<Camera.PTZSpec>(11, new PTZSpec(
			-Math.PI / 2, 0.0, Math.PI / 4));
	public static final IPropertySet.Prop<PTZSpec> PROP_ZOOM_INFO =
		new IPropertySet.Prop<Camera.PTZSpec>(12, new PTZSpec(
			1, Double.POSITIVE_INFINITY,
			2));
	public static final IPropertySet.Prop<Vector3d> PROP_PTZ_ORIENT =
		new IPropertySet.Prop<Vector3d>(13, GeomConstants.VEC3D_ZPOS);
	/**
	 * By default the camera sits at (0,0,1) and looks at the origin with +Y up, with zoom 1, near
	 * clip 0.1, an infinite far clip and a 65 degree perspective frustum.
	 */
	public static final IPropertySet.Prop<CameraRecord> PROP_CAMDATA =
		new IPropertySet.Prop<CameraRecord>(14, new CameraRecord(new Point3d(0, 0, 1), new Point3d(0, 0, 0),
			new Vector3d(0, 1, 0), 1.0, new Point2d(0, 0), 0.1,
			Double.POSITIVE_INFINITY,
			new PerspectiveCamera.FrustumRecord(Math.toRadians(65.0))));

	/**
	 * Only LOCAL_PROPS are stored in d_props and given defaults; ALL_PROPS adds name and
	 * visibility, which are routed to setName and d_visible.
	 */
	public static final java.util.Set<Prop<?>> LOCAL_PROPS = Sets.fromArrayLHS(new IPropertySet.Prop[] {
		PROP_CAMDATA, PROP_SECURITY, PROP_PAN_INFO, PROP_TILT_INFO,
		PROP_ZOOM_INFO, PROP_PTZ_ORIENT, MerlinData.TAGS});
	public static final java.util.Set<Object> ALL_PROPS = Sets.appendLHS(LOCAL_PROPS,
		new Object[] {NAME, MerlinData.VISIBILITY});
	private PropertySet d_props = new PropertySet();
	private boolean d_visible = true;

	public Camera(String name) {
		super(name);
		initDefaults();
	}

	/**
	 * Only undefined keys are filled, so values already loaded from a stream are kept and props
	 * missing from it get their defaults.
	 */
	private void initDefaults() {
		for (Prop p : LOCAL_PROPS) {
			if (!d_props.isDefined(p)) {
				d_props.set(p, p.defVal);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		//backwards compat for old versions
		in.defaultReadObject();
		// The raw map is edited because an old stream can hold a double[] under a key that is now
		// typed PTZSpec.
		Map<Object, Object> map = d_props.getMap();
		Prop<PTZSpec>[] legProps = new Prop[] {
			PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO
		};
		for (Prop<PTZSpec> prop : legProps) {
			Object val = map.get(prop.key);
			if (val instanceof double[]) {
				double[] dval = (double[]) val;
				// Old arrays carried only min and max, so max speed comes from the prop's default;
				// for example, a tilt of [-1.0, 0.0] becomes PTZSpec(-1.0, 0.0, PI/4).
				PTZSpec spec = new PTZSpec(dval[0], dval[1], prop.defVal.maxSpeed);
				map.put(prop.key, spec);
			}
		}
		// A defined PROP_LOC marks a stream written before the single CameraRecord existed.
		if (d_props.isDefined(PROP_LOC)) {
			Object o;
			if (get(PROP_TYPE) == Type.PERSPECTIVE) {
				o = new PerspectiveCamera.FrustumRecord(get(PROP_FOV));
			} else {
				o = new OrthoCamera.FrustumRecord(get(PROP_FOV));
			}
			// In the legacy clip array, index 0 is the near distance and index 1 is the far
			// distance.
			CameraRecord cr = new CameraRecord(get(PROP_LOC), get(PROP_REF), get(PROP_UP),
				get(PROP_ZOOM), get(PROP_ZOOM_LOC), get(PROP_CLIP)[0],
				get(PROP_CLIP)[1], (CameraRecord.IFrustumRecord) o);
			set(PROP_CAMDATA, cr);
			Prop<?>[] legCamdataProps = new Prop[] {
				PROP_LOC, PROP_REF, PROP_UP, PROP_CLIP, PROP_ZOOM, PROP_ZOOM_LOC,
				PROP_TYPE, PROP_FOV
			};
			// Removing the legacy keys means the next load of this object skips the migration.
			for (Prop<?> legProp : legCamdataProps) {
				d_props.remove(legProp);
			}
		}
		// Runs after the migration so that PROP_CAMDATA, once built, is not replaced by its
		// default.
		initDefaults();
	}

	@Override
	public Camera clone() {
		Camera clone = (Camera) super.clone();
		// The property set is cloned so that edits on the copy, for example an undo snapshot, do
		// not reach this camera.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof Camera)) {
			return;
		}
		// Name and props are swapped while updates are paused, with no events for each prop, and
		// then a single changedEvt is fired.
		pauseUpdates();
		Camera c = (Camera) obj;
		setName(c.getName());
		d_props = c.d_props.clone();
		this.changedEvt();
		this.resumeUpdates();
	}

	public <T> T get(Prop<T> prop) {
		return (T) d_props.get(prop);
	}

	public <T> void set(Prop<T> prop, T val) {
		// Setting a value equal to the current one, including null over null, is a no-op and fires
		// no event.
		if (!Objects.equals(val, get(prop))) {
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	public <T> void remove(Prop<T> prop) {
		if (d_props.isDefined(prop)) {
			d_props.remove(prop);
			changedEvt(prop);
		}
	}

	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	public void setCameraState(CameraRecord cs) {
		set(PROP_CAMDATA, cs);
	}

	public CameraRecord getCameraState() {
		return get(PROP_CAMDATA);
	}

	public java.util.Set<Object> getPropTypes(int options) {
		return ALL_PROPS;
	}

	/**
	 * LOCAL_PROPS are checked first, and tags are among them; any other unknown property is
	 * ignored without error.
	 */
	public <T> void setProperty(Object property, T value) {
		if (LOCAL_PROPS.contains(property)) {
			set((Prop) property, value);
		} else if (property == NAME) {
			setName((String) value);
		} else if (property == MerlinData.VISIBILITY) {
			this.setVisible((Boolean) value);
		}
	}

	public Object getProperty(Object property) {
		if (LOCAL_PROPS.contains(property)) {
			return get((Prop) property);
		} else if (property == NAME) {
			return getName();
		} else if (property == MerlinData.VISIBILITY) {
			return this.isVisible();
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	public Set<Tag> getTags() {
		return (Set<Tag>) getProperty(MerlinData.TAGS);
	}

	public void setTags(Set<Tag> newTags) {
		setProperty(MerlinData.TAGS, newTags);
	}

	public void takeDepSnapshot(DepList deps) {
		// The tag set is registered as a weak dependency, and replaceDependency passes
		// replacements through TagsUtil.
		deps.add(DLink.WEAK, getTags());
	}

	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		TagsUtil.replaceDependency(this, old, replacement);
	}

	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode p = getGeom();
		// Drawn as a pink vertex of size 10 at the geometry from getGeom.
		IPrimProps pprops = new IPrimProps.Vertex(Color.PINK, 10);
		return new DisplayGeom(p, pprops);
	}

	public boolean isVisible() {
		return d_visible;
	}

	public void setVisible(boolean visible) {
		// An early return keeps an unchanged visibility from firing a VISIBILITY event.
		if (d_visible == visible) {
			return;
		}
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/**
	 * An immutable range and maximum speed for one pan, tilt or zoom axis, compared by exact
	 * value.
	 */
	public static class PTZSpec
		implements Serializable {
		static final long serialVersionUID = 1L;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}

		public final double rangeMin, rangeMax, maxSpeed;

		@Override
		public boolean equals(Object obj) {
			// Doubles are compared with ==, so NaN fields never match and 0.0 equals -0.0.
			return
				(obj == this) ||
					(obj instanceof PTZSpec &&
						((PTZSpec) obj).rangeMin == rangeMin &&
						((PTZSpec) obj).rangeMax == rangeMax &&
						((PTZSpec) obj).maxSpeed == maxSpeed);
		}

		@Override
		public int hashCode() {
			// Because ^ binds looser than +, the constant is XORed with the sum of the three field
			// hashes.
			return 0xfe2323a9 ^
				theUtil.hashCode(rangeMin) +
				theUtil.hashCode(rangeMax) +
				theUtil.hashCode(maxSpeed);
		}
	}

}
