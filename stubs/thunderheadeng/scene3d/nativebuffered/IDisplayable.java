// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.IDisplayable): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A display object a scene holds (one per displayed model object). */
public interface IDisplayable {
}
