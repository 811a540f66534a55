package merlin.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import merlin.data.MerlinHierarchy;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Looks at the parent before deciding what scene an object is placed into.
 */
public class DescendentSceneFinder<T extends IDisplayableGeomSrc> implements ISceneProvider<T> {
	private final MerlinHierarchy d_hierarchy;
	private final List<ParentScene> d_parentScenes;
	
	private static class ParentScene {
		public final Object parent;
		public final ModelScene scene;
		public ParentScene(Object parent, ModelScene scene) {
			this.parent = parent;
			this.scene = scene;
		}
	}
	
	/**
	 * @param parentAndScenes alternating parents and scenes.<br/>
	 * Example: new DescendentSceneFinder(hier, parentA, sceneA, parentB, sceneB);<br/>
	 * Uses the scene of the first parent that the object descends from; the last scene is the fallback.
	 */
	public DescendentSceneFinder(MerlinHierarchy hier, Object ... parentAndScenes) {
		d_hierarchy = hier;
		// Only an assert guards the pairing; with assertions off, an odd count throws
		// ArrayIndexOutOfBoundsException on the last pair.
		assert parentAndScenes.length % 2 == 0;
		d_parentScenes = new ArrayList<ParentScene>(parentAndScenes.length / 2);
		for (int i = 0; i < parentAndScenes.length; i += 2) {
			// Each odd slot must be a ModelScene or the cast throws ClassCastException here. Order
			// is kept, so earlier parents win.
			d_parentScenes.add(new ParentScene(parentAndScenes[i], (ModelScene) parentAndScenes[i + 1]));
		}
	}

	@Override
	public Collection<? extends ModelScene> getPossibleScenes() {
		return theUtil.map(d_parentScenes, (entry)-> entry.scene);
	}
	
	@Override
	public ModelScene getScene(T obj) {
		// The last entry is never tested against the hierarchy; it is the fallback. With no pairs,
		// lastIx is -1 and the get below throws.
		int lastIx = d_parentScenes.size() - 1;
		for (int i = 0; i < lastIx; ++i) {
			ParentScene ps = d_parentScenes.get(i);
			if (d_hierarchy.isDescendent(ps.parent, obj)) return ps.scene;
		}
		return d_parentScenes.get(lastIx).scene;
	}

	/**
	 * Scenes are matched by identity, and only the first entry holding the scene is used. The
	 * fallback scene therefore only accepts descendants of its own parent, unlike getScene.
	 */
	@Override
	public Predicate<T> getFilter(ModelScene scene) {
		for (ParentScene ps : d_parentScenes) {
			if (ps.scene == scene) {
				return new Predicate<T>() {
					@Override
					public boolean test(T o) {
						return d_hierarchy.isDescendent(ps.parent, o);
					}
				};
			}
		}
		// A scene this finder does not own accepts nothing.
		return Filters.rejectAll();
	}

}
