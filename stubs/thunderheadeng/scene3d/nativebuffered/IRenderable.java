// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.IRenderable): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Something a scene draws itself (a renderer, an actor, a guide). */
public interface IRenderable {
}
