package merlin.data.camera;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

/**
 * A camera path through key frames, made by earlier versions. It is kept so that it can still be
 * written for the results viewer.
 */
@Deprecated
public class CameraTour extends Composite<CameraTourKeyFrame> implements ICameraObj {
	static final long serialVersionUID = 1L;

	/** The kind of Catmull-Rom spline through the key frames, by its alpha. */
	public enum CRSType {
		/**
		 * Alpha 0, 0.5 and 1 are the uniform, centripetal and chordal spline parameterizations.
		 */
		UNIFORM(0.0), CENTRIPETAL(0.5), CHORDAL(1.0);

		public final double alpha;

		private CRSType(double alpha) {
			this.alpha = alpha;
		}
	}

	/**
	 * Each property carries its default: start at 0 s, no loop, no repeat, centripetal spline.
	 */
	public static final IPropertySet.Prop<UnitDouble> TSTART = new IPropertySet.Prop<>("CameraTour.TSTART",
			new UnitDouble(0, SI.SECOND));
	public static final IPropertySet.Prop<Boolean> LOOP = new IPropertySet.Prop<>("CameraTour.LOOP", false);
	public static final IPropertySet.Prop<Boolean> REPEAT = new IPropertySet.Prop<>("CameraTour.REPEAT", false);
	public static final IPropertySet.Prop<CRSType> CRSTYPE = new IPropertySet.Prop<>("CameraTour.CRSTYPE",
			CRSType.CENTRIPETAL);

	/**
	 * Only key frames belong in a tour; there are no nested groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(CameraTourKeyFrame.class);

	private PropertySet d_props = new PropertySet();

	public CameraTour(String name) {
		super(name);
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		d_props.set(prop, val);
		// The event is fired after the value is stored, so listeners read the new value.
		changedEvt(prop);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// A tour cannot make subgroups.
		return null;
	}

	/** A tour draws nothing of its own; its key frames are shown by themselves. */
	@Override
	public boolean isVisible() {
		return false;
	}

	/**
	 * Ignored: a tour has no visibility of its own.
	 */
	public void setVisible(boolean visible) {
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.EMPTY_NODE;
	}

	@Override
	public void setGeom(IGeomNode geom) {
	}

	@Override
	public Object clone() {
		CameraTour clone = (CameraTour) super.clone();
		// Gives the clone its own property set; otherwise both tours would share one.
		clone.d_props = d_props.clone();
		return clone;
	}
}
