// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.SurfaceProps): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Settings of a render surface. */
public class SurfaceProps {
    public boolean vertexBuffers = true;
    public boolean shaders = true;
    public int multisamples;
    public int anisotropicFiltering;
}
