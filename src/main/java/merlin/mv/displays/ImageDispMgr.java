package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Displays of the background images, all in one scene. */
public class ImageDispMgr extends GeomDispMgr<RasterImage> {

	public ImageDispMgr(MerlinData data, ModelView mv, ModelScene scene) {
		// Every raster image goes to the one given scene, wherever it sits in the model.
		super(data, mv, RasterImage.class, new DefSceneFinder<>(scene));
	}
}
