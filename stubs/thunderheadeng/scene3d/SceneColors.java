// Small replacement of the vendor class thunderheadeng.scene3d.SceneColors, written from its callers.
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

/** Color scheme entries of scene tools. */
public class SceneColors {
    public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<>("TOOL_COLOR", Color.YELLOW);
    public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<>("SNAP_POINT_COLOR",
            Color.MAGENTA);
    public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<>("TOOL_GUIDES_COLOR",
            Color.CYAN);

    private SceneColors() {
    }
}
