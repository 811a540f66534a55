package merlin.data.image;

import java.awt.Dimension;
import java.io.File;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

public class BGImage extends RasterImage {
	
	static final long serialVersionUID = 1L;
	
	public static class BGImageGeom extends RasterImageGeom {
	
		private static final long serialVersionUID = -8664913704149564133L;
		
		private final Point2d anchorImg;
		private final Point3d anchorMdl;
		private final Point2d aImg;
		private final Point2d bImg;
		private final double  distABMdl;
		private final double  abAngle;
		
		public BGImageGeom(
				final Dimension imgSize,
				final Point2d anchorImage,
				final Point3d anchorModel,
				final Point2d aImage,
				final Point2d bImage,
				final double  distABModel,
				final double abAngle) {
			super(imgSize, generateTransform(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle));
			this.anchorImg = anchorImage;
			this.anchorMdl = anchorModel;
			this.aImg			 = aImage;
			this.bImg			 = bImage;
			this.distABMdl = distABModel;
			this.abAngle   = abAngle;
		}
		
		/**
		 * Only the model anchor can be pooled; a new instance is built only when the pool returns
		 * a different but equal point.
		 */
		public IGeom optimize(final HashPool<Point3d> pool) {
			final Point3d am = pool.getExisting(anchorMdl);
			return am == anchorMdl
					? this
					: new BGImageGeom(imgSize, anchorImg, am, aImg, bImg, distABMdl, abAngle);
		}
		
		/**
		 * Shared rules for every BGImageGeom: a transform is accepted if it has no rotation, or if
		 * its rotation axis lies closest to Z.
		 */
		private static IDOF s_dof = new IDOF()
		{
			@Override
			public boolean accept(final TransformInfo ti) {
				final Matrix4d xform = ti.getMatrix();
				final AxisAngle4d rot = GeomUtil.getRotation(xform);
				if (rot == null) {
					return true;
				}
				final Vector3d axis = new Vector3d(rot.x, rot.y, rot.z);
				axis.normalize();
				// 2 is the Z axis
				return Util3D.getClosestAxis(axis) == 2;
			}
			public void describeRules(final Set<String> rules) {
				rules.add(Intl.intl("Rotation may only be about the Z axis."));
			}
		};
		
		@Override public IDOF getDOF() { return s_dof; }
		
		@Override public IDOF getRetainingDOF() { return s_dof; }
		
		@Override
		public IGeom transform(final TransformInfo ti, final int dummy) {
			// The identity returns the same instance, so callers can compare by reference to see
			// that nothing changed.
			if ( ti.isIdentity() ) {
				return this;
			}
			Matrix4d xform = ti.getMatrix();
			// The new anchor is the old model anchor moved by the incoming transform alone; the
			// image anchor stays as it was.
			final Point3d newAnchor = Util3D.xform(xform, anchorMdl);
			// matrix multiplication is associative, so we can find
			// the new A and B points by multiplying by xform then
			// multiplying by the existing transform
			xform = new Matrix4d(xform);
			// A copy is made first so the matrix held by the transform info is left unchanged.
			xform.mul(this.lwxform);
			// compute A and B so new distances and rotation can be found
			final Point3d aMdl = Util3D.xform(xform, new Point3d(aImg.x, aImg.y, 0.0));
			final Point3d bMdl = Util3D.xform(xform, new Point3d(bImg.x, bImg.y, 0.0));
			// new distance is the distance between the new A and B points
			final double newDist = aMdl.distance(bMdl);
			// rotation is the angle between the new AB vector and model positive X, about Z
			final Vector3d abVec = Util3D.vector(aMdl, bMdl);
			final double newAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, abVec, GeomConstants.VEC3D_ZPOS);
			// make a new geometry
			return new BGImageGeom(imgSize, anchorImg, newAnchor, aImg, bImg, newDist, newAngle);
		}
		
		public static Matrix4d generateTransform(
				final Point2d anchorImage,
				final Point3d anchorModel) {
			// With no A and B, a unit distance over a unit pixel span gives scale 1 and zero
			// rotation, so only the anchor is placed.
			return generateTransform(
					anchorImage, anchorModel,
					new Point2d(0.0, 0.0), new Point2d(1.0, 0.0),
					1.0,
					0.0
					);
		}
		
		public static Matrix4d generateTransform(
				final Point2d anchorImage,
				final Point3d anchorModel,
				final Point2d aImage,
				final Point2d bImage,
				final double  distABModel) {
			// The current image-space angle of AB is passed as the desired angle, so the resulting
			// rotation is zero and only scale and anchor apply.
			return generateTransform(
					anchorImage, anchorModel,
					aImage, bImage,
					distABModel,
					Util2D.angle(new Vector2d(1.0, 0.0), Util2D.vector(aImage, bImage))
					);
		}
		
		public static Matrix4d generateTransform(
				final Point2d anchorImage,
				final Point3d anchorModel,
				final Point2d aImage,
				final Point2d bImage,
				final double  distABModel,
				final double abAngle) {
			// With A equal to B or a zero model distance no scale can be derived, so the identity
			// is returned rather than dividing by a zero pixel distance below.
			assert anchorImage != null && anchorModel != null;
			final Matrix4d xform = new Matrix4d();
			xform.setIdentity();
			if ( aImage.equals(bImage) || distABModel == 0.0 ) {
				return xform;
			}
			// how much bigger or smaller the image should be from its original size.
			// I.e., if an existing photo is 1 meter wide in model units, and user wants it to be
			// two units wide in model units, then scale is 2.0. The user specifies distance between point A
			// and point B, so as long as the image is scaled uniformly A and B can be precisely positioned.
			final double scale = getBackgroundImageScale(aImage, bImage, distABModel);
			// move to the model anchor, then scale uniformly in X and Y
			xform.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));
			// Z is left unscaled so the image stays flat in its own plane; only X and Y follow the
			// A-to-B ratio.
			xform.mul(Util.scaleMat(scale, scale, 1.0));
			// this much should be added to rotation.
			final double angle = getBGImageRotation(aImage, bImage, abAngle);
			// rotate about Z so the AB vector matches the desired angle
			final Matrix4d rot = Util.rotMat(0.0, 0.0, 1.0, angle);
			// The rotation is composed after the scale and before the anchor shift, so it turns
			// the image about the image anchor once that anchor sits at the model anchor.
			xform.mul(rot);
			// move the image anchor point to the origin
			xform.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0.0));
			return xform;
		}
		
		private static double getBackgroundImageScale(
				final Point2d aImage,
				final Point2d bImage,
				final double  distABModel) {
			final double pixelDist = aImage.distance(bImage);
			// Model units per image pixel, e.g. A and B 200 pixels apart with a model distance of
			// 4 gives a scale of 0.02. Callers rule out a zero pixel distance first.
			return distABModel / pixelDist;
		}
		
		private static double getBGImageRotation(
				final Point2d aImage,
				final Point2d bImage,
				final double  desiredAngle) {
			final Vector2d ab = Util2D.vector(aImage, bImage);
			final double currAngle = Util2D.angle(new Vector2d(1.0, 0.0), ab);
			// The extra turn still needed, e.g. AB pointing at 30 degrees in the image and a
			// desired 90 degrees gives 60 degrees.
			return desiredAngle - currAngle;
		}
		
	}
	
	public static final Object OPACITY = "BGImage.OPACITY";
	
	private String			 	d_filename;
	private Point2d 			d_anchorImage;
	private UnitPoint3D 		d_anchorModel;
	private Point2d 			d_aImage;
	private Point2d 			d_bImage;
	private UnitDouble 			d_distABModel;
	private UnitDouble 			d_abAngle;
	
	private float 				d_opacity = 1.0f;
	
	
	
	public BGImage(final String filename, final Image baseImage) {
		super(nameFromFile(filename), baseImage);
		d_filename = filename;
	}
	
	private static String nameFromFile(final String filename) {
		return new File(filename).getName();
	}
	
	@Override
	public void restoreFrom(final Object obj) {
		if ( ! (obj instanceof BGImage) ) {
			return;
		}
		// Updates are paused so the parent restore, image, file name, transform and opacity
		// produce one combined change rather than one per setter.
		final BGImage img = (BGImage)obj;
		pauseUpdates();
		super.restoreFrom(obj);
		setImage(img.getImage());
		setFilename(img.d_filename);
		setTransformInfo(img.d_anchorImage, img.d_anchorModel, img.d_aImage, img.d_bImage, img.d_distABModel, img.d_abAngle);
		setOpacity(img.d_opacity);
		resumeUpdates();
	}
	
	@Override
	public BGImageGeom getRasterGeom() {
		// A null stored angle falls back to the image-space angle of AB, which makes the derived
		// rotation zero.
		final double angle = d_abAngle != null
				? d_abAngle.getValue(Geometry.ANGLE_UNIT)
				: Util2D.angle(new Vector2d(1.0, 0.0), Util2D.vector(d_aImage, d_bImage));
		final Unit lu = Geometry.LENGTH_UNIT;
		return new BGImageGeom(
				new Dimension(getImage().getWidth(), getImage().getHeight()),
				d_anchorImage,
				d_anchorModel.getPoint3dValue(lu),
				d_aImage,
				d_bImage,
				d_distABModel.getValue(lu),
				angle);
	}
	
	@Override
	public void setGeom(final IGeom geom) {
		if ( ! (geom instanceof BGImageGeom) ) {
			return;
		}
		BGImageGeom bg = (BGImageGeom)geom;
		final Unit lu = Geometry.LENGTH_UNIT;
		// The geometry holds plain doubles in the model length and angle units, so they are
		// wrapped back into unit values before storing.
		setTransformInfo(bg.anchorImg, new UnitPoint3D(bg.anchorMdl, lu), bg.aImg, bg.bImg, new UnitDouble(bg.distABMdl, lu), new UnitDouble(bg.abAngle, Geometry.ANGLE_UNIT));
	}
	
	public String getFilename() {
		return d_filename;
	}
	
	public void setFilename(final String filename) {
		pauseUpdates();
		// if the photo's name follows the filename, connect it to the file name
		final boolean nameFromFile = getName().equals(nameFromFile(d_filename));
		if (nameFromFile) {
			setName(nameFromFile(filename));
		}
		// set file name
		d_filename = filename;
		changedEvt();
		resumeUpdates();
	}
	
	public void setTransformInfo(
			final Point2d anchorImage,
			final UnitPoint3D anchorModel,
			final Point2d aImage,
			final Point2d bImage,
			final UnitDouble distABModel,
			final UnitDouble abAngle
			) {
		// Image points are copied so later changes to the caller's points cannot move the stored
		// transform.
		d_anchorImage = new Point2d(anchorImage);
		d_anchorModel = anchorModel;
		d_aImage 			= new Point2d(aImage);
		d_bImage 			= new Point2d(bImage);
		d_distABModel = distABModel;
		d_abAngle 		= abAngle;
		updateXform();
	}
	
	public BGImageXform getTransformInfo() {
		// Same fallback as the raster geometry: with no stored angle, the image's own AB direction
		// is used.
		final double angle = d_abAngle == null
				? Util2D.angle(new Vector2d(1.0, 0.0), Util2D.vector(d_aImage, d_bImage))
				: d_abAngle.getValue(Geometry.ANGLE_UNIT);
		return new BGImageXform(
				d_anchorImage,
				d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_aImage,
				d_bImage,
				d_distABModel.getValue(Geometry.LENGTH_UNIT),
				angle);
	}
	
	private void updateXform() {
		setLWXform(generateTransform(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle));
	}
	
	public static Matrix4d generateTransform(
			final Point2d    anchorImage,
			final UnitPoint3D    anchorModel,
			final Point2d    aImage,
			final Point2d    bImage,
			final UnitDouble distABModel,
			final UnitDouble abAngle) {
	  final Unit lu = Geometry.LENGTH_UNIT;
	  final Unit au = Geometry.ANGLE_UNIT;
		assert anchorImage != null && anchorModel != null;
		final Point3d am = anchorModel.getPoint3dValue(lu);
		// Each of A, B and the distance is needed for scale, so if any is missing only the anchor
		// translation is built.
		if ( aImage == null || bImage == null || distABModel == null ) {
			// without A, B and their distance only the anchor can be placed
			return BGImageGeom.generateTransform(anchorImage, am);
		}
		final Double dab = distABModel == null ? null : distABModel.getValue(lu);
		// A missing angle keeps the image's own AB direction, giving scale and anchor placement
		// with no extra turn.
		if ( abAngle == null ) {
			return BGImageGeom.generateTransform(anchorImage, am, aImage, bImage, dab);
		}
		return BGImageGeom.generateTransform(anchorImage, am, aImage, bImage, dab, abAngle.getValue(au));
	}
	
	public void setOpacity(final float opacity) {
		d_opacity = opacity;
		changedEvt(OPACITY);
	}
	
	@Override
	public float getOpacity() { return d_opacity; }
	
	public UnitPoint3D getAnchorModel() { return d_anchorModel; }
	
	public Point2d getAnchorImage() { return d_anchorImage; }
	
	public UnitDouble getDistABModel() { return d_distABModel; }
	
	public UnitDouble getABAngle() { return d_abAngle; }
	
	public Point2d getAImage() { return d_aImage; }

	public Point2d getBImage() { return d_bImage; }
}
