// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.util.Collection;

/** What a loaded model holds: its surfaces (materials) and its geometry objects. */
public interface IPyroDataStore {
    Collection<IPyroSurface> getSurfaces();

    Collection<IPyroGeomSrc> getGeomObjs();
}
