// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.ModelScene): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.ConvexHull;

/** A scene of display objects, renderables and scene objects, with its drawing options. */
public class ModelScene extends Scene {
    private final List<IDisplayable> d_objects = new ArrayList<>();
    private final List<IRenderable> d_renderables = new ArrayList<>();
    private final List<ISceneObject> d_sceneObjects = new ArrayList<>();
    private final List<ConvexHull> d_cullBoxes = new ArrayList<>();
    private SceneRenderOptions d_drawProps = new SceneRenderOptions();
    private Matrix4d d_transform;
    private boolean d_immediate;

    public SceneRenderOptions getDrawProps() {
        return d_drawProps;
    }

    public void setDrawProps(SceneRenderOptions props) {
        d_drawProps = props;
    }

    public void forceImmediate(boolean immediate) {
        d_immediate = immediate;
    }

    public synchronized void addObjects(Collection<? extends IDisplayable> objs) {
        d_objects.addAll(objs);
    }

    public synchronized void addObjects(IDisplayable... objs) {
        addObjects(Arrays.asList(objs));
    }

    public synchronized void removeObjects(Collection<? extends IDisplayable> objs) {
        d_objects.removeAll(objs);
    }

    public synchronized void removeObjects(IDisplayable... objs) {
        removeObjects(Arrays.asList(objs));
    }

    public synchronized List<IDisplayable> getObjects() {
        return new ArrayList<>(d_objects);
    }

    public synchronized void addRenderableObjects(IRenderable... objs) {
        d_renderables.addAll(Arrays.asList(objs));
    }

    public synchronized void removeRenderableObjects(IRenderable... objs) {
        d_renderables.removeAll(Arrays.asList(objs));
    }

    public synchronized void addSceneObjects(ISceneObject... objs) {
        d_sceneObjects.addAll(Arrays.asList(objs));
    }

    public synchronized void removeSceneObjects(ISceneObject... objs) {
        d_sceneObjects.removeAll(Arrays.asList(objs));
    }

    /** A transform applied to the whole scene (null: none). */
    public void setTransform(Matrix4d xform) {
        d_transform = xform == null ? null : new Matrix4d(xform);
    }

    public synchronized void addCullBox(ConvexHull box) {
        d_cullBoxes.add(box);
    }

    public synchronized void removeCullBox(ConvexHull box) {
        d_cullBoxes.remove(box);
    }
}
