// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.ISceneObject): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** An object placed in a scene. */
public interface ISceneObject {
}
