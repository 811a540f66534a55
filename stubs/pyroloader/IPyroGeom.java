// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.util.Collection;

/**
 * A geometry: a composite (type 1), mesh (3, with sub-types 1-4), box (4) or polygon (5).
 */
public interface IPyroGeom {
    int getType();

    int getSubType();

    int getNumPrims();

    /** Two opposite corners of a box. */
    PyroPoint3d[] getCorners();

    /** Which faces of a box are shown. */
    int getFaceSwizzle();

    boolean isCW();

    /** The loops of a polygon, outer first. */
    PyroPoint3d[][] getLoops();

    Collection<? extends IPyroGeom> getChildren();

    PyroPoint3d[] getVerts();

    int[] getIndices();
}
