// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.util.Collection;

/**
 * A model object: a group (type 1), vent (2), obstruction (3), hole (4) or grid (5).
 */
public interface IPyroGeomSrc {
    int getType();

    String getName();

    /** The members of a group. */
    Collection<IPyroGeomSrc> getChildren();

    IPyroGeomNode getGeomRoot();

    IPyroPrimProps[] getPrimProps();

    IPyroSurface[] getSurfaces();
}
