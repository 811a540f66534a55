/*
 * Places every object into one fixed scene: getScene ignores its argument, getPossibleScenes
 * offers only that scene, and getFilter returns the same predicate for any scene asked about,
 * accepting all objects unless a filter is given.
 */
package merlin.mv.displays.scenefinders;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;

/**
 * A scene finder that just returns a single scene.
 */
public class DefSceneFinder<T extends IDisplayableGeomSrc> implements ISceneProvider<T> {
	private final ModelScene d_scene;
	private final Predicate<T> d_filter;
	
	public DefSceneFinder(ModelScene scene) { this(scene, Filters.acceptAll()); }
	public DefSceneFinder(ModelScene scene, Predicate<T> filter) {
		d_scene = scene;
		d_filter = filter;
	}
	
	@Override
	public ModelScene getScene(T obj) {
		return d_scene;
	}

	@Override
	public Collection<? extends ModelScene> getPossibleScenes() {
		// A one-element set, so callers that iterate the possible scenes see exactly d_scene.
		return Collections.singleton(d_scene);
	}

	@Override
	public Predicate<T> getFilter(ModelScene scene) {
		return d_filter;
	}

}
