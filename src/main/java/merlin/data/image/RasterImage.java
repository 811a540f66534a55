/*
 * Holds an image together with enabled and visible flags, a tag set and a local-to-world matrix,
 * and builds its geometry on demand as a RasterImageGeom: one quad spanning the image's pixel
 * size, placed by that matrix. Bounds, picking and search on the geometry all delegate to a quad
 * rebuilt on each call. Four property keys are routed through setters that fire change events, and
 * restoreFrom copies another instance's state between pauseUpdates and resumeUpdates. Tags are
 * reported to the dependency list as a weak link.
 */
package merlin.data.image;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class RasterImage extends NamedMerlinObj implements IMerlinGeomSrc, IRestorable, ICompElement, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;
	
	/**
	 * The four keys that setProperty and getProperty handle; getPropTypes returns this same set
	 * whatever options it is given.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] {
			MerlinData.VISIBILITY,
			NamedMerlinObj.NAME,
			MerlinData.ENABLED,
			MerlinData.TAGS
			});
	
	/**
	 * Immutable pairing of pixel size and matrix; the image lies in its local z=0 plane from (0,0)
	 * to (width,height) in pixel units before lwxform maps it into the model.
	 */
	public static class RasterImageGeom
	implements IGeom
	{
		
		private static final long serialVersionUID = -2245365587792843008L;
		
		public final Dimension imgSize;
		public final Matrix4d lwxform;
		
		public RasterImageGeom(final Dimension imgSize, final Matrix4d xform) {
			this.imgSize = imgSize;
			this.lwxform = xform;
		}
		
		@Override
		public IGeom optimize(final IPointOptimizer pointOptimizer) { return this; }

		@Override
		public boolean isShell() { return true; }

		public boolean isAxisAlignedBlock(final TransformInfo parentXform) { return false; }

		public IDOF getDOF() { return IDOF.FREE; }

		public IDOF getRetainingDOF() { return IDOF.FREE; }
		
		@Override
		public IGeom transform(final TransformInfo ti, final int dummy) {
			if ( ti.isIdentity() ) {
				return this;
			}
			// Copying first keeps mul from altering the caller's matrix; the product ti * lwxform
			// applies the incoming transform after the existing placement.
			Matrix4d xform = new Matrix4d(ti.getMatrix());
			xform.mul(lwxform);
			return new RasterImageGeom(imgSize, xform);
		}

		@Override
		public int getNumPrims(final int types) {
			// Only the lowest bit of types is tested, so the geometry reports exactly one
			// primitive when that bit is set and none otherwise.
			return (types & 1) != 0 ? 1 : 0;
		}
		
		@Override
		public Iterator<Byte> iteratePrimTypes(final int dummy) {
			return theUtil.iterate((byte)1, 1);
		}
		
		public boolean canExplode() { return true; }
		
		public Collection<IGeom> explode(final Collection<IGeom> prims) {
			prims.add(toQuad());
			return prims;
		}
		
		public Quad toQuad() { return toQuad(lwxform); }
		
		/**
		 * Corners are in pixels, so a 640x480 image starts as (0,0), (640,0), (640,480), (0,480)
		 * and is then mapped through xform.
		 */
		protected Quad toQuad(final Matrix4d xform) {
			Quad q = new Quad(
					new Point3d(0, 0, 0),
					new Point3d(imgSize.width, 0, 0),
					new Point3d(imgSize.width, imgSize.height, 0),
					new Point3d(0, imgSize.height, 0));
			return q.transform(new TransformInfo(xform), 0);
		}
		
		/**
		 * The quad is rebuilt from imgSize and lwxform on every call; nothing is cached.
		 */
		@Override
		public AABox getBoundingBox(final AABox aabb) { return toQuad().getBoundingBox(aabb); }
		
		@Override
		public void pickBox(
				final Object source,
				final IElemSource<Boolean> visFaceEdges,
				final IIsectFilter filter,
				final ConvexHull region,
				final thunderheadeng.geometry.objs.IBoxCollector isects)
		throws CancelObjectPicking {
			toQuad().pickBox(source, visFaceEdges, filter, region, isects);
		}
		
		@Override
		public void pickPoints(
				final IIsectCollector isects,
				final IIsectFilter filter,
				final Object source,
				final IElemSource<Boolean> creases,
				final Point3d rayBegin,
				final Vector3d rayDirN,
				final double maxDist,
				final ITest<AABox> tester) {
			toQuad().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
		}
		
		@Override
		public void find(final ITest<AABox> test, final IResult<? super FoundPrimitive> result) {
			// Marks the single quad at index 0 as intersecting without consulting the test.
			result.mark(new FoundPrimitive(0, toQuad()), Containment.INTERSECTS);
		}
		
		@Override
		public void getAll(final IResult<? super IPrimitive> result) {
			result.mark(toQuad(), Containment.INSIDE);
		}
		
	}
	
	private Image d_image;
	private boolean d_enabled;
	private boolean d_visible;
	
	
	/**
	 * Stays null until setLWXform, setGeom or restoreFrom assigns it; the constructor leaves it
	 * unset and getRasterGeom passes it on as is.
	 */
	private Matrix4d d_lwXform;
	
	/**
	 * Starts as the immutable empty set; setTags replaces the reference and never adds to this set
	 * in place.
	 */
	private Set<Tag> d_tags;
	
	public RasterImage(final String name, final Image baseImage) {
		super(name);
		this.d_image = baseImage;
		d_enabled = true;
		d_visible = true;
		d_tags = Collections.emptySet();
	}
	
	@Override
	public void restoreFrom(final Object obj) {
		if ( ! (obj instanceof RasterImage) ) {
			return;
		}
		RasterImage ri = (RasterImage)obj;
		pauseUpdates();
		setName(ri.getName());
		// These fields are assigned directly, so their setters' change events do not fire here,
		// and the image, tag set and matrix objects end up shared with ri.
		d_image = ri.d_image;
		d_enabled = ri.d_enabled;
		d_visible = ri.d_visible;
		d_tags = ri.d_tags;
		d_lwXform = ri.d_lwXform;
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		return this.clone();
	}
	
	// tags default to an empty set when the stream does not provide them
	private void readObject(final java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Must precede defaultReadObject so a d_tags value in the stream overwrites the empty set
		// rather than being replaced by it.
		d_tags = Collections.emptySet();
		in.defaultReadObject();
	}

	/**
	 * Fixed at fully opaque here; BGImage overrides this with its stored opacity.
	 */
	public float getOpacity() { return 1.0f; }

	public boolean isEnabled() { return d_enabled; }

	public void setEnabled(final boolean enabled) {
		// Fires only on an actual change, and includes VISIBILITY because isVisible depends on
		// this flag.
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	@Override
	public boolean isVisible() { return d_visible && d_enabled; }

	@Override
	public void setVisible(final boolean visible) {
		// Unlike setEnabled, this fires an event even when the value does not change.
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	public void setImage(final Image image) {
		d_image = image;
		changedEvt();
	}
	
	public Image getImage() { return d_image; }
	
	public void setTags(final Set<Tag> tags) {
		// Objects.equals treats two nulls as equal and compares sets by contents, so an equal set
		// causes no event.
		if ( Objects.equals(tags, d_tags) ) {
			return;
		}
		d_tags = tags;
		changedEvt();
	}
	
	public Set<Tag> getTags() { return d_tags; }
	
	public Matrix4d getLWXform() { return d_lwXform; }
	
	public void setLWXform(final Matrix4d lwXform) {
		d_lwXform = lwXform;
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) { return DisplayGeom.EMPTY; }
	
	/**
	 * Wraps getRasterGeom in a node, so subclasses that override getRasterGeom, as BGImage does,
	 * change what this returns.
	 */
	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getRasterGeom()); }
	
	public RasterImageGeom getRasterGeom() {
		return new RasterImageGeom(new Dimension(d_image.getWidth(), d_image.getHeight()), d_lwXform);
	}
	
	/**
	 * Flattens the node and takes its local geometry; setGeom(IGeom) then ignores anything that is
	 * not a RasterImageGeom.
	 */
	@Override
	public void setGeom(final IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	public void setGeom(final IGeom geom) {
		if ( ! (geom instanceof RasterImageGeom) ) {
			return;
		}
		RasterImageGeom rig = (RasterImageGeom)geom;
		setLWXform(rig.lwxform);
	}

	@Override
	public void getAll(final Consumer<Object> result, final IIsectFilter filter) { }
	
	@Override
	public void pickBox(final IBoxCollector result, final IIsectFilter filter, final ConvexHull box, final IDisplayProps dprops) { }
	
	@Override
	public Set<Object> getPropTypes(final int options) { return PROP_TYPES; }
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(final Object property, final T value) {
		// Keys are compared by identity, so only these constant instances match; an unrecognised
		// key is ignored here and makes getProperty return NOT_SUPPORTED.
		if (property == MerlinData.VISIBILITY) {
			setVisible ((Boolean)value);
			return;
		}
		if (property == NamedMerlinObj.NAME) {
			setName ((String)value);
			return;
		}
		if (property == MerlinData.ENABLED) {
			setEnabled ((Boolean)value);
			return;
		}
		if (property == MerlinData.TAGS) {
			setTags ((Set<Tag>)value);
			return;
		}
	}
	
	@Override
	public Object getProperty(final Object property) {
		if (property == MerlinData.VISIBILITY) {
			return isVisible();
		}
		if (property == NamedMerlinObj.NAME) {
			return getName();
		}
		if (property == MerlinData.ENABLED) {
			return isEnabled();
		}
		if (property == MerlinData.TAGS) {
			return getTags();
		}
		return NOT_SUPPORTED;
	}
	
	public void takeDepSnapshot(final DepList deps) {
		// Records the current tag set as a weak dependency; replaceDependency hands any later tag
		// substitution to TagsUtil.
		deps.add(DLink.WEAK, getTags());
	}

	@Override
	public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
		TagsUtil.replaceDependency(this, old, replacement);
	}
	
}
