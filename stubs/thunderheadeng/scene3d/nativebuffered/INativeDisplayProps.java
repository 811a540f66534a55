// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.INativeDisplayProps): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

/** Display settings handed to the renderer's displays. */
public interface INativeDisplayProps extends IDisplayProps {
}
