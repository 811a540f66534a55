// Small replacement of the vendor class thunderheadeng.scene3d.tools.IAdvancedTool, written from its callers.
package thunderheadeng.scene3d.tools;

import javax.vecmath.Matrix4d;

/** A tool that offers angle snapping about a basis. */
public interface IAdvancedTool {
    /** The frame angle snapping works in (its origin and x/y axes), or null when not snapping angles. */
    Matrix4d getAngledSnapBasis();
}
