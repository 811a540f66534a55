/*
 * Adds a background image to the model. run takes the active floor's working Z and shows the image
 * dialog through md.ui, then builds a BGImage from the returned info. Under a write lock and one
 * undo group, it puts the image in the scene's image group and selects it. editBGImage opens the
 * same dialog seeded with an existing image and its anchor Z. ImageLoader lets the dialog pick a
 * file and load it with a default transform at the given Z.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.mv.MerlinColors;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class AddBGImage extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(),
			Intl.intl("New Background Image..."), EntryPointFactory.backgroundImageIcon);

	@Override
	public void run(MerlinApp app, MerlinData md) {
		IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<>();
		try {
			UnitDouble defZ = md.activeFloor().getWorkingZ();
			// A null info means the dialog produced nothing, so the method returns before taking
			// any lock or opening an undo group. The finally block still releases igx.
			BGImageDlg.ImageInfo info = md.ui(() -> newBGImage(app.getMainFrame(), defZ, igx));
			if (info == null) return;

			BGImage newImg = new BGImage(info.image.getFilename(), info.image);
			applyBGInfo(newImg, info);
			// try-with-resources releases the lock even if adding throws. Undo.begin and Undo.end
			// bracket both inserts so they undo as a single "New Image" step.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("New Image"));
				addBGImage(md, newImg);
				Undo.end(md);
			}
		} finally {
			igx.release();
		}
	}

	public static BGImageDlg.ImageInfo newBGImage(
			Window parent, UnitDouble defZ, IntermediateGraphicsXfer<String> igx) {
		return showBGImageDlg(parent, null, igx, defZ);
	}

	public static BGImageDlg.ImageInfo editBGImage(
			Window parent, BGImage img, IntermediateGraphicsXfer<String> igx) {
		// The model anchor's z is a bare double in Geometry.LENGTH_UNIT, so it is wrapped in that
		// unit to match newBGImage's defZ.
		double defZ = img.getAnchorModel().z();
		return showBGImageDlg(parent, img, igx, new UnitDouble(defZ, Geometry.LENGTH_UNIT));
	}

	private static BGImageDlg.ImageInfo showBGImageDlg(
			Window parent,
			BGImage img,
			IntermediateGraphicsXfer<String> igx,
			UnitDouble defZ) {
		MerlinApp app = MerlinApp.getApp();
		Map<BGImageDlg.Colors, IPropertySet.Prop<Color>> colorMap = new HashMap<>();
		colorMap.put(BGImageDlg.Colors.AXIS, MerlinColors.AXIS_COLOR);
		colorMap.put(BGImageDlg.Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
		colorMap.put(BGImageDlg.Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
		colorMap.put(BGImageDlg.Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
		colorMap.put(BGImageDlg.Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);

		ImageLoader imgLoader = new ImageLoader(defZ);
		BGImageDlg.ImageInfo existing = null;
		// existing stays null for a new image, so the dialog opens without a prior image,
		// transform or opacity.
		if (img != null) {
			existing = new BGImageDlg.ImageInfo(
					img.getImage(), img.getTransformInfo(), img.getOpacity());
		}
		return BGImageDlg.editImage(parent, app.getModelView().getRenderComp(),
				app.getColorManager(), colorMap, imgLoader,
				app.getUnitSystem().getLength(), igx, existing);
	}

	/**
	 * The xform fields are bare doubles, wrapped here as Geometry.LENGTH_UNIT for anchorModel and
	 * distABModel and as Geometry.ANGLE_UNIT for abAngle.
	 */
	public static void applyBGInfo(BGImage img, BGImageDlg.ImageInfo info) {
		img.setImage(info.image);
		img.setFilename(info.image.getFilename());
		img.setTransformInfo(info.xform.anchorImage,
				new UnitPoint3D(info.xform.anchorModel, Geometry.LENGTH_UNIT),
				info.xform.aImage, info.xform.bImage,
				new UnitDouble(info.xform.distABModel, Geometry.LENGTH_UNIT),
				new UnitDouble(info.xform.abAngle, Geometry.ANGLE_UNIT));
		img.setOpacity(info.opacity);
	}

	public static void addBGImage(MerlinData md, RasterImage image) {
		ImageGroup ig = getBGGroup(md);

		// Each undo entry is recorded before the change it reverses: first removing the added
		// image, then restoring the earlier selection that selection.set is about to replace.
		Undo.insertUndoEntry_delete(md, ig, image);
		ig.add(image);
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(image);
	}

	/**
	 * Private helper method to return the image group under the sceneGeom,
	 * creating a new one if one didn't yet exist.
	 * Creating a new group will modify sceneGeom.
	 * @param md The application data.
	 * @return the single ImageGroup under the sceneGeom.
	 */
	private static ImageGroup getBGGroup(MerlinData md) {

		// check if there is an image group under the sceneGeom
		Collection<ImageGroup> igroups = md.sceneGeom.getMembers(ImageGroup.class);

		// return existing group
		if (!igroups.isEmpty()) return igroups.iterator().next();

		// create & return new group
		ImageGroup ig = new ImageGroup();
		// The undo entry comes before the insert so undoing removes the new group. Index 0 puts
		// the group first among sceneGeom's members. Later calls find it through getMembers, and
		// the first group found is reused when there are several.
		Undo.insertUndoEntry_delete(md, md.sceneGeom, ig);
		md.sceneGeom.insert(Arrays.asList(ig), 0);
		return ig;
	}

	/**
	 * Carries the default Z so every loaded image starts anchored at that height.
	 */
	private static class ImageLoader implements BGImageDlg.IImageLoader {
		public final UnitDouble d_defZ;

		public ImageLoader(UnitDouble defZ) {
			d_defZ = defZ;
		}

		 @Override
		 public File choose(Component parent, File currFile) {
			 // The chooser opens at the current file's path when there is one and offers the
			 // OPEN_DIR_PREF directory. It filters to six image formats.
			 guiJFXFileChooser chooser = new guiJFXFileChooser(
					 (currFile != null) ? currFile.getAbsolutePath() : null,
							 MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
							 true, true, false,
							 new FileChooser.ExtensionFilter[] {
							 FileFilters.EXT_FILTER_BMP,
							 FileFilters.EXT_FILTER_GIF,
							 FileFilters.EXT_FILTER_JPEG_ALL,
							 FileFilters.EXT_FILTER_PNG,
							 FileFilters.EXT_FILTER_TIFF,
							 FileFilters.EXT_FILTER_TARGA});
			 File f = chooser.showOpenDialog();
			 // Only a real choice updates OPEN_DIR_PREF, so the next open starts in the same
			 // folder. A cancelled dialog, which returns null, leaves the pref unchanged.
			 if (f != null) MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
			 return f;
		 }

		 @Override
		 public Pair<Image, BGImageXform> load(File file) throws IOException {
			 String filename = file.getAbsolutePath();
			 IImage img = ImageManager.getImage(filename);
			 // A null from ImageManager becomes a localized IOException, so the failure reaches
			 // the caller of load.
			 if (img == null)
				 throw new IOException(Intl.intl("Could not load image."));

			 // The starting transform anchors the model at (0, 0, defZ) in length units. It leaves
			 // the image anchor and both reference points null, the A-B model distance NaN and the
			 // angle 0.
			 BGImageXform xform = new BGImageXform(
					 null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)),
					 null, null, Double.NaN, 0);
			 return new Pair<>((Image)img, xform);
		 }

	}
}
