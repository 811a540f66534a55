package merlin.mv.displays.scenefinders;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Used to determine if and what scene an item is placed into.
 * @param <MerlinT> The type of object that can be added/removed from the scenes.
 */
public interface ISceneProvider<MerlinT> {
	/**
	 * Iteration order sets priority for the default getScene below.
	 */
	Collection<? extends ModelScene> getPossibleScenes();
	Predicate<MerlinT> getFilter(ModelScene scene);
	/**
	 * Returns the first scene whose filter accepts obj. If none accepts, it returns null, or trips
	 * the assert when assertions are enabled.
	 */
	default ModelScene getScene(MerlinT obj) {
		for (ModelScene scene : getPossibleScenes()) {
			if (getFilter(scene).test(obj)) return scene;
		}
		assert false;
		return null;
	}
}
