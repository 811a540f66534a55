// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A transform applied to a display while it is previewed (moved, rotated, copied). */
public interface IPrimTransformAnim {
}
