// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet;

/** Drawing options of a scene (wireframe, outlines, lighting, polygon offset). */
public interface ISceneRenderOptions extends IPropertySet {
    enum LightModel {
        DISABLED, LOCAL_CAMERA
    }

    Prop<Boolean> DRAW_WIREFRAME = new Prop<>("DRAW_WIREFRAME", false);
    Prop<Boolean> DRAW_OUTLINES = new Prop<>("DRAW_OUTLINES", true);
    Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>("DRAW_SELECTED_FACES_OUTLINE", true);
    Prop<Boolean> SHOW_MATERIALS = new Prop<>("SHOW_MATERIALS", true);
    Prop<Boolean> AUTO_CLIP = new Prop<>("AUTO_CLIP", true);
    Prop<Boolean> DEPTH_TEST = new Prop<>("DEPTH_TEST", true);
    Prop<LightModel> LIGHTMODEL = new Prop<>("LIGHTMODEL", LightModel.LOCAL_CAMERA);
    Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>("SOLID_POLYGON_OFFSET", new float[] { 0, 0 });

    /** The options as the renderer takes them. */
    SceneRenderOptions getNativeProps();

    default boolean drawWireframe() {
        return get(DRAW_WIREFRAME);
    }

    default boolean drawOutlines() {
        return get(DRAW_OUTLINES);
    }

    default boolean showMaterials() {
        return get(SHOW_MATERIALS);
    }

    default LightModel getLightModel() {
        return get(LIGHTMODEL);
    }
}
